/*
 * Checks that the backend listener writes aggregate statistics of the samples it is handed into
 * JMeter properties, one property per named parameter plus a one-line summary. Each test builds
 * its own listener through the shared run helper and then reads back the global JMeter properties.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.junit.Test;

public class AggregateReportToPropsTest {

    // Runs the listener as JMeter does, each parameter but unnamed set to "p." + its name,
    // on batches of samples of 1..10 and 11..20 ms; the one of 20 ms fails.
    private static void run(String unnamed) throws Exception {
        // Loading an empty properties file starts each run from a clean property set, so the
        // assertions see only what the listener writes.
        File empty = File.createTempFile("jmeter", ".properties");
        empty.deleteOnExit();
        JMeterUtils.loadJMeterProperties(empty.getPath());
        AggregateReportToProps listener = new AggregateReportToProps();
        Map<String, String> params = listener.getDefaultParameters().getArgumentsAsMap();
        params.replaceAll((name, value) -> name.equals(unnamed) ? "" : "p." + name);
        BackendListenerContext context = new BackendListenerContext(params);
        listener.setupTest(context);
        List<SampleResult> batch = new ArrayList<>();
        for (int elapsed = 1; elapsed <= 20; elapsed++) {
            SampleResult sample = SampleResult.createTestSample(1000, 1000 + elapsed);
            sample.setSuccessful(elapsed < 20);
            batch.add(sample);
            // The listener gets two calls of ten samples each, so the expected totals of 20 show
            // that statistics build up across calls.
            if (elapsed % 10 == 0) {
                listener.handleSampleResults(batch, context);
                batch = new ArrayList<>();
            }
        }
    }

    @Test
    public void defaultParametersAreElevenEmptyNames() {
        Map<String, String> params = new AggregateReportToProps().getDefaultParameters().getArgumentsAsMap();
        // The eleven values print as empty strings, so every statistic stays unnamed until
        // configured.
        assertEquals("[, , , , , , , , , , ]", params.values().toString());
    }

    @Test
    public void namedStatisticsRunOverAllBatches() throws Exception {
        // With stats.min unnamed, no min property is expected. The expected mean of 10 stands
        // against a true mean of 10.5, and the error percent is 1 failure / 20 samples = 0.05.
        run("stats.min");
        // TreeMap sorts the keys, so the printed order is fixed.
        Map<Object, Object> props = new TreeMap<>(JMeterUtils.getJMeterProperties());
        props.remove("p.stats.full_info");
        assertEquals("{p.stats.count=20, p.stats.error_count=1, p.stats.error_percent=0.05, p.stats.max=20, p.stats.mean=10,"
                + " p.stats.median=10, p.stats.percent_90=18, p.stats.percent_95=19, p.stats.percent_99=20}", props.toString());
    }

    @Test
    public void summaryLine() throws Exception {
        // Null matches no name, so every statistic keeps its "p." name.
        run(null);
        assertEquals("Count: 20 | Min: 1 | Max: 20 | Mean: 10 | Median: 10 | 90 line: 18 | 95 line: 19"
                + " | 99 line: 20 | Error count: 1 | Error percent: 0.05", JMeterUtils.getProperty("p.stats.full_info"));
    }
}
