/*
 * Accumulates every batch of JMeter sample results into one running SamplingStatCalculator and
 * publishes the aggregate statistics as JMeter properties. Each listener parameter holds the name
 * of the property to write for one statistic, and an empty value turns that statistic off.
 * setupTest must run before handleSampleResults, because setProp reads those names from the
 * context that setupTest stores. After each batch, every enabled statistic is recomputed over all
 * samples seen so far, and the full-info property gets a single summary line.
 */
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jmeter.visualizers.SamplingStatCalculator;
import org.apache.jmeter.visualizers.backend.AbstractBackendListenerClient;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateReportToProps extends AbstractBackendListenerClient {

    /**
     * These are parameter names shown in the listener configuration, and the value a user types
     * for each becomes the property name.
     */
    private static final String COUNT = "stats.count";
    private static final String MIN = "stats.min";
    private static final String MAX = "stats.max";
    private static final String MEAN = "stats.mean";
    private static final String MEDIAN = "stats.median";
    private static final String PERCENT_90 = "stats.percent_90";
    private static final String PERCENT_95 = "stats.percent_95";
    private static final String PERCENT_99 = "stats.percent_99";
    private static final String ERROR_COUNT = "stats.error_count";
    private static final String ERROR_PERCENT = "stats.error_percent";
    private static final String FULL_INFO = "stats.full_info";

    private static final Logger logger = LoggerFactory.getLogger(AggregateReportToProps.class);

    /**
     * One calculator lives for the whole listener lifetime, so the statistics are cumulative
     * across batches rather than per batch.
     */
    private SamplingStatCalculator calculator = new SamplingStatCalculator();
    private BackendListenerContext localContext;

    @Override
    public Arguments getDefaultParameters() {
        // Every parameter defaults to an empty string, so no property is written until the user
        // names one.
        Arguments arguments = new Arguments();
        arguments.addArgument(COUNT, "");
        arguments.addArgument(MIN, "");
        arguments.addArgument(MAX, "");
        arguments.addArgument(MEAN, "");
        arguments.addArgument(MEDIAN, "");
        arguments.addArgument(PERCENT_90, "");
        arguments.addArgument(PERCENT_95, "");
        arguments.addArgument(PERCENT_99, "");
        arguments.addArgument(ERROR_COUNT, "");
        arguments.addArgument(ERROR_PERCENT, "");
        arguments.addArgument(FULL_INFO, "");
        return arguments;
    }

    @Override
    public void setupTest(BackendListenerContext context) throws Exception {
        super.setupTest(context);
        // Kept so setProp can look up parameter names without receiving the context on each call.
        localContext = context;
    }

    // Stores the computed value under the property name configured for keyString; skipped when no name is set.
    private void setProp(String keyString, Callable method){
        String key = localContext.getParameter(keyString);
        if (key.isEmpty()) return;
        // If the statistic call throws, the property is still set, to this empty string, replacing
        // any earlier value.
        String value = "";
        try {
            // String.valueOf turns numeric results into text, e.g. a max of 1500 becomes "1500".
            value = String.valueOf(method.call());
        } catch (Exception e) {
            e.printStackTrace();
        }
        JMeterUtils.setProperty(key, value);
    }

    @Override
    public void handleSampleResults(List<SampleResult> list, BackendListenerContext context) {
        // Adds this batch to the running totals, so each statistic below covers all samples since
        // the test started.
        list.forEach(calculator::addSample);

        setProp(COUNT, () -> calculator.getCount());

        setProp(MIN, () -> calculator.getMin());

        setProp(MAX, () -> calculator.getMax());

        // The mean is truncated to an int, e.g. 123.9 becomes 123.
        setProp(MEAN, () -> calculator.getMeanAsNumber().intValue());

        setProp(MEDIAN, () -> calculator.getMedian());

        // The argument is a fraction from 0 to 1, so 0.9 asks for the 90th percentile.
        setProp(PERCENT_90, () -> calculator.getPercentPoint(0.9));

        setProp(PERCENT_95, () -> calculator.getPercentPoint(0.95));

        setProp(PERCENT_99, () -> calculator.getPercentPoint(0.99));

        setProp(ERROR_COUNT, () -> calculator.getErrorCount());

        setProp(ERROR_PERCENT, () -> calculator.getErrorPercentage());

        // Positional specifiers such as %10$s match the argument order below, and the summary is
        // built whether or not the single-statistic properties are enabled.
        String info = String.format("Count: %1$s | Min: %2$s | Max: %3$s | Mean: %4$s | Median: %5$s | 90 line: %6$s | 95 line: %7$s | 99 line: %8$s | Error count: %9$s | Error percent: %10$s",
                calculator.getCount(),
                calculator.getMin(),
                calculator.getMax(),
                calculator.getMeanAsNumber().intValue(),
                calculator.getMedian(),
                calculator.getPercentPoint(0.9),
                calculator.getPercentPoint(0.95),
                calculator.getPercentPoint(0.99),
                calculator.getErrorCount(),
                calculator.getErrorPercentage());

        // The summary is written only when the user supplied a property name for it.
        String fullInfoKey = localContext.getParameter(FULL_INFO);
        if (!fullInfoKey.isEmpty()) {
            JMeterUtils.setProperty(fullInfoKey, info);
        }
    }
}
