/*
 * Turns a report XML element into a QuickTestProResult tree by walking the DOM top-down and
 * building one model object per element. unmarshal fills the General section and the top Doc. The
 * private parse methods then call each other recursively: a Doc holds Steps, DIters and Actions,
 * and an Action holds AIters and nested Actions. Every parser returns null for a null element, so
 * callers can pass optional children straight in. One static date format is shared by all summary
 * parsing.
 */
package com.torrotix.anthill3.domain.report.qtp;

import com.torrotix.commons.xml.DOMUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class QuickTestProXMLUnmarshaller {

    private static final Logger log = Logger.getLogger(QuickTestProXMLUnmarshaller.class.getName());
    
    /**
     * Parses text of the form month/day/year, a spaced dash, then 24-hour hours:minutes:seconds;
     * used for the sTime and eTime attributes of every Summary.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm:ss");

    /**
     * Only the general and doc parts of the Report are filled here; version, timeZone and batch
     * tests are left at their defaults.
     */
    public static QuickTestProResult unmarshal(Element element) {
        QuickTestProResult result = new QuickTestProResult();
        Report report = new Report();
        
        Element reportElem = element;
        
        //
        // General
        //
        Element generalElem = DOMUtils.getFirstChild(reportElem, "General");
        General general = new General();
        general.setDocLocation(DOMUtils.getFirstChildText(generalElem, "DocLocation"));
        // DOM getAttribute returns an empty string, not null, for an absent attribute, so these
        // fields are never null.
        general.setProductName(generalElem.getAttribute("productName"));
        general.setProductVer(generalElem.getAttribute("productVer"));
        general.setOs(generalElem.getAttribute("os"));
        general.setHost(generalElem.getAttribute("host"));
        report.setGeneral(general);
        log.debug("added report.general");
        
        //
        // Doc
        //
        Element docElem = DOMUtils.getFirstChild(reportElem, "Doc");
        // Without a Doc child the report keeps a null doc, and the result is still returned.
        if (docElem != null) {
            report.setDoc(parseDoc(docElem));
            log.debug("added report.doc");
        }
        else {
            log.debug("no doc element found!");
            
            DOMUtils.getFirstChild(reportElem, "BPT");
        }
        
        result.setReport(report);
        return result;
    }
    
    /**
     * Recursive: nested Step children go back through parseStep, and Doc children go through
     * parseDoc, which can reach parseStep again, so arbitrarily deep step trees are built.
     */
    private static Step parseStep(Element stepElem) {
        if (stepElem == null) return null;
        
        Step step = new Step();
        step.setObj(DOMUtils.getFirstChildText(stepElem, "Obj"));
        step.setDetails(DOMUtils.getFirstChildText(stepElem, "Details"));
        step.setTime(DOMUtils.getFirstChildText(stepElem, "Time"));
        
        // Children are gathered by tag, so all Step children are added before any HtmlStep or Doc
        // children; their interleaved document order is not kept.
        List stepElemList = DOMUtils.getChildElementList(stepElem, "Step");
        Iterator stepElemItr = stepElemList.iterator();
        while (stepElemItr.hasNext()) {
            step.addStep(parseStep((Element) stepElemItr.next()));
        }
        
        List htmlStepList = DOMUtils.getChildElementList(stepElem, "HtmlStep");
        Iterator htmlStepElemItr = htmlStepList.iterator();
        while (htmlStepElemItr.hasNext()) {
            step.addHtmlStep(parseHtmlStep((Element) htmlStepElemItr.next()));
        }
        
        List docList = DOMUtils.getChildElementList(stepElem, "Doc");
        Iterator docElemItr = docList.iterator();
        while (docElemItr.hasNext()) {
            step.addDoc(parseDoc((Element) docElemItr.next()));
        }
        
        // Only the first NodeArgs child is used; if there is none, the step's nodeArgs stays null.
        step.setNodeArgs(parseNodeArgs(DOMUtils.getFirstChild(stepElem, "NodeArgs")));
        
        return step;
    }
    
    private static HtmlStep parseHtmlStep(Element htmlStepElem) {
        if (htmlStepElem == null) return null;
        
        HtmlStep htmlStep = new HtmlStep();
        // Only the first HTML child's text is kept.
        htmlStep.setHtml(DOMUtils.getFirstChildText(htmlStepElem, "HTML"));
        htmlStep.setNodeArgs(parseNodeArgs(DOMUtils.getFirstChild(htmlStepElem, "NodeArgs")));
        
        return htmlStep;
    }
    
    private static NodeArgs parseNodeArgs(Element nodeArgsElem) {
        if (nodeArgsElem == null) return null;
        
        NodeArgs nodeArgs = new NodeArgs();
        nodeArgs.setEType(nodeArgsElem.getAttribute("eType"));
        // icon and nRep must be decimal integers; a missing attribute gives an empty string, which
        // Integer.valueOf rejects with NumberFormatException.
        nodeArgs.setIcon(Integer.valueOf(nodeArgsElem.getAttribute("icon")));
        nodeArgs.setNRep(Integer.valueOf(nodeArgsElem.getAttribute("nRep")));
        // Boolean.valueOf yields true only for "true" in any case, so a missing or other value
        // reads as false.
        nodeArgs.setFilter(Boolean.valueOf(nodeArgsElem.getAttribute("filter")));
        nodeArgs.setStatus(nodeArgsElem.getAttribute("status"));
        nodeArgs.setIconSel(nodeArgsElem.getAttribute("iconSel"));
        nodeArgs.setNType(nodeArgsElem.getAttribute("nType"));
        nodeArgs.setDisp(DOMUtils.getFirstChildText(nodeArgsElem, "Disp"));
        
        // TopPane and BtmPane are optional; each is built only when its element exists, otherwise
        // the field stays unset.
        Element topPaneElem = DOMUtils.getFirstChild(nodeArgsElem, "TopPane");
        if (topPaneElem != null) {
            TopPane topPane = new TopPane();
            topPane.setPath(DOMUtils.getFirstChildText(topPaneElem, "Path"));
            nodeArgs.setTopPane(topPane);
        }
        
        Element btmPaneElem = DOMUtils.getFirstChild(nodeArgsElem, "BtmPane");
        if (btmPaneElem != null) {
            BtmPane btmPane = new BtmPane();
            btmPane.setPath(DOMUtils.getFirstChildText(btmPaneElem, "Path"));
            btmPane.setWr(DOMUtils.getFirstChildText(btmPaneElem, "WR"));
            btmPane.setAsHilite(DOMUtils.getFirstChildText(btmPaneElem, "ASHilite"));
            nodeArgs.setBtmPane(btmPane);
        }
        
        return nodeArgs;
    }
    
    private static Summary parseSummary(Element summaryElem) {
        if (summaryElem == null) return null;
        
        Summary summary = new Summary();
        // sTime and eTime share one try block, so if sTime fails to parse, eTime is not attempted
        // either; the error is logged and both stay null while the counts below are still read.
        try {
            summary.setSTime(dateFormat.parse(summaryElem.getAttribute("sTime")));
            summary.setETime(dateFormat.parse(summaryElem.getAttribute("eTime")));
        }
        catch (ParseException pe) {
            log.error(pe);
        }
        // passed, failed and warnings must be integers; unlike the dates, a bad value here throws
        // instead of being logged.
        summary.setPassed(Integer.valueOf(summaryElem.getAttribute("passed")));
        summary.setFailed(Integer.valueOf(summaryElem.getAttribute("failed")));
        summary.setWarnings(Integer.valueOf(summaryElem.getAttribute("warnings")));
        summary.setRetval(summaryElem.getAttribute("retval"));
        summary.setStopped(Boolean.valueOf(summaryElem.getAttribute("stopped")));
        
        // Param elements become Param objects in document order, each holding its paramInOut
        // attribute and the text of its ParamName and ParamValue.
        Element [] paramElems = DOMUtils.getChildElementArray(summaryElem, "Param");
        for (int i = 0; i < paramElems.length; i++) {
            Param param = new Param();
            param.setParamInOut(paramElems[i].getAttribute("paramInOut"));
            param.setParamName(DOMUtils.getFirstChildText(paramElems[i], "ParamName"));
            param.setParamValue(DOMUtils.getFirstChildText(paramElems[i], "ParamValue"));
            summary.addParam(param);
        }
        
        return summary;
    }
    
    /**
     * Recursive over nested Action elements, both inside each AIter and directly under the action.
     */
    private static Action parseAction(Element actionElem) {
        if (actionElem == null) return null;
        
        Action action = new Action();
        action.setAName(DOMUtils.getFirstChildText(actionElem, "AName"));
        
        // Each AIter is built from its own Step, HtmlStep and Action children, then appended, so
        // iteration order matches document order.
        Element [] aIterElems = DOMUtils.getChildElementArray(actionElem, "AIter");
        for (int i = 0; i < aIterElems.length; i++) {
            AIter aIter = new AIter();
            
            List stepElemList = DOMUtils.getChildElementList(aIterElems[i], "Step");
            Iterator stepElemItr = stepElemList.iterator();
            while (stepElemItr.hasNext()) {
                aIter.addStep(parseStep((Element) stepElemItr.next()));
            }
            
            List htmlStepList = DOMUtils.getChildElementList(aIterElems[i], "HtmlStep");
            Iterator htmlStepElemItr = htmlStepList.iterator();
            while (htmlStepElemItr.hasNext()) {
                aIter.addHtmlStep(parseHtmlStep((Element) htmlStepElemItr.next()));
            }
            
            List actionList = DOMUtils.getChildElementList(aIterElems[i], "Action");
            Iterator actionElemItr = actionList.iterator();
            while (actionElemItr.hasNext()) {
                aIter.addAction(parseAction((Element) actionElemItr.next()));
            }
            action.addAIter(aIter);
        }
        
        // After the iterations, Step, HtmlStep and Action elements placed directly under this
        // action are added to the action itself, not to any AIter.
        List stepElemList = DOMUtils.getChildElementList(actionElem, "Step");
        Iterator stepElemItr = stepElemList.iterator();
        while (stepElemItr.hasNext()) {
            action.addStep(parseStep((Element) stepElemItr.next()));
        }
        
        List htmlStepList = DOMUtils.getChildElementList(actionElem, "HtmlStep");
        Iterator htmlStepElemItr = htmlStepList.iterator();
        while (htmlStepElemItr.hasNext()) {
            action.addHtmlStep(parseHtmlStep((Element) htmlStepElemItr.next()));
        }
        
        List actionList = DOMUtils.getChildElementList(actionElem, "Action");
        Iterator actionElemItr = actionList.iterator();
        while (actionElemItr.hasNext()) {
            action.addAction(parseAction((Element) actionElemItr.next()));
        }
        
        // Summary and NodeArgs are optional; only the first of each is read.
        action.setSummary(parseSummary(DOMUtils.getFirstChild(actionElem, "Summary")));
        action.setNodeArgs(parseNodeArgs(DOMUtils.getFirstChild(actionElem, "NodeArgs")));
        
        return action; 
    }
    
    /**
     * Called both for the report's top Doc and for Doc elements nested inside steps.
     */
    private static Doc parseDoc(Element docElem) {
        if (docElem == null) return null;
        
        Doc doc = new Doc();
        doc.setDName(DOMUtils.getFirstChildText(docElem, "DName"));
        doc.setRes(DOMUtils.getFirstChildText(docElem, "Res"));
        doc.setDVer(DOMUtils.getFirstChildText(docElem, "DVer"));
        doc.setTSet(DOMUtils.getFirstChildText(docElem, "TSet"));
        doc.setTInst(DOMUtils.getFirstChildText(docElem, "TInst"));
        
        Element runTypeElem = DOMUtils.getFirstChild(docElem, "RunType");
        if (runTypeElem != null) {
            RunType runType = new RunType();
            runType.setFmStep(Boolean.valueOf(runTypeElem.getAttribute("fmStep")));
            runType.setBatch(Boolean.valueOf(runTypeElem.getAttribute("batch")));
            runType.setUpDesc(Boolean.valueOf(runTypeElem.getAttribute("upDesc")));
            runType.setUpChk(Boolean.valueOf(runTypeElem.getAttribute("upChk")));
            runType.setUpAS(Boolean.valueOf(runTypeElem.getAttribute("upAS")));
            // getTextContent joins the text of all descendant nodes, not only the element's direct
            // text.
            runType.setValue(runTypeElem.getTextContent());
            doc.setRunType(runType);
        }        
        
        Element dtElem = DOMUtils.getFirstChild(docElem, "DT");
        if (dtElem != null) {
            // A DT element without NodeArgs still produces a DT, with null nodeArgs.
            Element nodeArgsElem = DOMUtils.getFirstChild(dtElem, "NodeArgs");
            DT dt = new DT();
            dt.setNodeArgs(parseNodeArgs(nodeArgsElem));
            doc.setDt(dt);
        }
        
        List stepElemList = DOMUtils.getChildElementList(docElem, "Step");
        Iterator stepElemItr = stepElemList.iterator();
        while (stepElemItr.hasNext()) {
            doc.addStep(parseStep((Element) stepElemItr.next()));
        }
        
        List dIterElemList = DOMUtils.getChildElementList(docElem, "DIter");
        Iterator dIterElemItr = dIterElemList.iterator();
        while (dIterElemItr.hasNext()) {
            Element dIterElem = (Element) dIterElemItr.next();
            DIter dIter = new DIter();
            // iterID is required and must be an integer, or Integer.valueOf throws
            // NumberFormatException.
            dIter.setIterID(Integer.valueOf(dIterElem.getAttribute("iterID")));
            // Only the first Step under a DIter is kept; any further Step siblings are ignored.
            dIter.setStep(parseStep(DOMUtils.getFirstChild(dIterElem, "Step")));
            List actionList = DOMUtils.getChildElementList(dIterElem, "Action");
            Iterator actionElemItr = actionList.iterator();
            while (actionElemItr.hasNext()) {
                dIter.addAction(parseAction((Element) actionElemItr.next()));
            }
            dIter.setSummary(parseSummary(DOMUtils.getFirstChild(dIterElem, "Summary")));
            dIter.setNodeArgs(parseNodeArgs(DOMUtils.getFirstChild(dIterElem, "NodeArgs")));
            doc.addDIter(dIter);
        }
        
        List actionList = DOMUtils.getChildElementList(docElem, "Action");
        Iterator actionElemItr = actionList.iterator();
        while (actionElemItr.hasNext()) {
            doc.addAction(parseAction((Element) actionElemItr.next()));
        }
        
        doc.setSummary(parseSummary(DOMUtils.getFirstChild(docElem, "Summary")));
        doc.setNodeArgs(parseNodeArgs(DOMUtils.getFirstChild(docElem, "NodeArgs")));
        
        return doc;
    }
}
