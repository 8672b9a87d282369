' Runs a QuickTest Professional test (cscript //NoLogo //E:vbscript).
' Arguments: testPath resultPath [webAppUrl browser]
' Exit code: 0 passed, 2 failed, 3 passed with warnings.
Dim app, options, status
Set app = CreateObject("QuickTest.Application")
app.Launch
app.Visible = False
app.Open WScript.Arguments(0), True
If WScript.Arguments.Count > 2 Then
    If WScript.Arguments(2) <> "" Then
        app.Test.Settings.Launchers("Web").Active = True
        app.Test.Settings.Launchers("Web").Address = WScript.Arguments(2)
        app.Test.Settings.Launchers("Web").Browser = WScript.Arguments(3)
        app.Test.Settings.Launchers("Web").CloseOnExit = True
    End If
End If
Set options = CreateObject("QuickTest.RunResultsOptions")
options.ResultsLocation = WScript.Arguments(1)
app.Test.Run options, True
status = app.Test.LastRunResults.Status
WScript.Echo "Status: " & status
app.Test.Close
app.Quit
If status = "Failed" Then WScript.Quit 2
If status = "Warning" Then WScript.Quit 3
WScript.Quit 0
