/*
 * Turns a ReportOutput into a JFreeChart category dataset for cewolf, with one series per row
 * keyed by the row's id and one category per column name. The output is read from the params map
 * under "data".
 */
package com.torrotix.anthill3.domain.reporting.graphing;

import com.torrotix.anthill3.domain.reporting.ReportOutput;
import com.torrotix.anthill3.domain.reporting.ReportRow;

import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultCategoryDataset;

public class ReportDataProducer implements DatasetProducer, Serializable {
    
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(ReportDataProducer.class.getName());


    //**************************************************************************
    // Implementation of DatasetProducer
    //**************************************************************************
    public Object produceDataset(Map params)
    throws DatasetProduceException {
        ReportOutput data = (ReportOutput)params.get("data");
        
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        for (int series = 0; series < data.getRowArray().length; series++) {
            ReportRow row = data.getRowArray()[series];
            for (int i = 0; i < data.getColumnCount(); i++) {
                String colName = data.getColumnArray()[i];
                try {
                    Double itemVal = new Double(row.getColumnValue(colName));
                    // For a row with id "r1" and column "Mon" holding "5", this adds 5.0 to series
                    // "r1" in category "Mon". Two rows with the same id write into the same
                    // series, so the later row's values replace the earlier ones.
                    dataset.addValue(itemVal, row.getId(), colName);
                }
                catch (NumberFormatException nfe) {
                    // Non-numeric text becomes 0, so every row still has a value in every
                    // category.
                    dataset.addValue(0d, row.getId(), colName);
                    log.error("Could not add data item. Not a number");
                }
                
            }
            
        }
        
        return dataset;
    }

    public boolean hasExpired(Map params, Date since) {
        log.debug(this.getClass().getName() + "hasExpired()");
        // Uses the same 10000 ms expiry as the pie producer, so anything older than that counts as
        // expired.
        return (System.currentTimeMillis() - since.getTime()) > 10000;
    }


    public String getProducerId() {
        return "PageViewCountData DatasetProducer";
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Only logs, and the finalizer adds no cleanup of its own.
        log.debug(this + " finalized.");
    }
}
