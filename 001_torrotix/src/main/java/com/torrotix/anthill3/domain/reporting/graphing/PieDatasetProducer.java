/*
 * Turns a ReportOutput's rows into a JFreeChart pie dataset for cewolf, with one section per
 * column name. The output must be in the params map under "data", put there by whoever set up the
 * chart's data production.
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
import org.jfree.data.general.DefaultPieDataset;

public class PieDatasetProducer implements DatasetProducer, Serializable {
    
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(PieDatasetProducer.class.getName());


    //**************************************************************************
    // Implementation of DatasetProducer
    //**************************************************************************
    public Object produceDataset(Map params)
    throws DatasetProduceException {
        ReportOutput data = (ReportOutput)params.get("data");
        
        DefaultPieDataset dataset = new DefaultPieDataset();
        
        // Each row writes every column into the same section key, and setValue replaces an
        // existing key, so the dataset ends up with the last row's values. With rows {a:1, b:2}
        // and {a:3, b:4}, the pie shows a=3 and b=4.
        for (int series = 0; series < data.getRowArray().length; series++) {
            ReportRow row = data.getRowArray()[series];
            for (int i = 0; i < data.getColumnCount(); i++) {
                String colName = data.getColumnArray()[i];
                try {
                    Double itemVal = new Double(row.getColumnValue(colName));
                    dataset.setValue(colName, itemVal);
                }
                catch (NumberFormatException nfe) {
                    // A value that does not parse as a number becomes a 0.0 section instead of
                    // aborting the chart, so the column still appears.
                    dataset.setValue(colName, 0.0);
                    log.error("Could not add data item. Not a number");
                }
                
            }
            
        }
        
        return dataset;
    }

    public boolean hasExpired(Map params, Date since) {
        log.debug(this.getClass().getName() + "hasExpired()");
        // Expires once more than 10000 ms have passed since the given time.
        return (System.currentTimeMillis() - since.getTime()) > 10000;
    }

    public String getProducerId() {
        return "PieDatasetProducer";
    }
}
