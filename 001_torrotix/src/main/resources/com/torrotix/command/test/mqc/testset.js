// Runs and/or reports a Quality Center test set through the OTA API (cscript //NoLogo //E:jscript).
// Arguments: mode (run|report) serverUrl user domain project folder testSet [remoteAgent]
// The password is read from the QC_PASSWORD environment variable.
// Output: one line "TESTSET<tab>name", then one line per test:
// "TEST<tab>name<tab>status<tab>duration"; exit code 3 when the test set is not found.
var args = WScript.Arguments;
var mode = args(0);
var password = new ActiveXObject("WScript.Shell").Environment("PROCESS")("QC_PASSWORD");
var td = new ActiveXObject("TDApiOle80.TDConnection");
td.InitConnectionEx(args(1));
td.Login(args(2), password);
td.Connect(args(3), args(4));
try {
    var folder = td.TestSetTreeManager.NodeByPath(args(5));
    var list = folder.FindTestSets(args(6));
    if (list == null || list.Count < 1) {
        WScript.StdErr.WriteLine("Test set " + args(6) + " not found in " + args(5));
        WScript.Quit(3);
    }
    var testSet = list.Item(1);
    if (mode == "run") {
        var scheduler = testSet.StartExecution("");
        if (args.length > 7 && args(7) != "") {
            scheduler.RunAllLocally = false;
            scheduler.TdHostName = args(7);
        }
        else {
            scheduler.RunAllLocally = true;
        }
        scheduler.Run();
        var status = scheduler.ExecutionStatus;
        do {
            WScript.Sleep(5000);
            status.RefreshExecStatusInfo("all", true);
        } while (!status.Finished);
    }
    WScript.Echo("TESTSET\t" + testSet.Name);
    var tests = testSet.TSTestFactory.NewList("");
    for (var i = 1; i <= tests.Count; i++) {
        var test = tests.Item(i);
        var run = test.LastRun;
        if (run == null) {
            WScript.Echo("TEST\t" + test.Name + "\tNo Run\t0");
        }
        else {
            WScript.Echo("TEST\t" + test.Name + "\t" + run.Status + "\t" + run.Field("RN_DURATION"));
        }
    }
}
finally {
    td.Disconnect();
    td.Logout();
    td.ReleaseConnection();
}
