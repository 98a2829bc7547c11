/* Stand-in of the host platform: a bar chart control, keeping its axes, series and properties. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Keeps series, axes and properties in memory for later reads; each createXAxis or createYAxis
 * call replaces the axis made before.
 */
public class HistogramChart extends Control {
    private final List<BarSeries> series = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private Axis xAxis;
    private Axis yAxis;

    public BarSeries createSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name) {
        yAxis = new Axis(name, AxisType.value);
        return yAxis;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** No chart is drawn here. */
    public void bindData(Object data) {
    }

    public List<BarSeries> getSeries() {
        return series;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public Axis getYAxis() {
        return yAxis;
    }
}
