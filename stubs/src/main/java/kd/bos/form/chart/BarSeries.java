/* Stand-in of the host platform: a bar series of a chart, with its values. */
package kd.bos.form.chart;

public class BarSeries {
    private final String name;
    private Number[] data;
    private String barWidth;

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public String getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }
}
