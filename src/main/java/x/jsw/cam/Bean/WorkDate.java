/*
 * Carries a set of work statistics as text: the user's own work time and rank, totals for count,
 * time and area, an overall total time, and one nested TopWorkDate. Values are stored exactly as
 * set, with no parsing or checks, so numbers stay strings and unset fields are null.
 */
package x.jsw.cam.Bean;

public class WorkDate {
    /**
     * The fields are package-private, so classes in x.jsw.cam.Bean can read them directly as well
     * as through the accessors.
     */
    String my_work_time;
    String my_rank;
    String my_total_work_count;
    String my_total_work_time;
    String my_total_work_area;
    String total_time;

    TopWorkDate top_work_data;

    public String getMy_work_time() {
        return my_work_time;
    }

    public void setMy_work_time(String my_work_time) {
        this.my_work_time = my_work_time;
    }

    public String getMy_rank() {
        return my_rank;
    }

    public void setMy_rank(String my_rank) {
        this.my_rank = my_rank;
    }

    public String getMy_total_work_count() {
        return my_total_work_count;
    }

    public void setMy_total_work_count(String my_total_work_count) {
        this.my_total_work_count = my_total_work_count;
    }

    public String getMy_total_work_time() {
        return my_total_work_time;
    }

    public void setMy_total_work_time(String my_total_work_time) {
        this.my_total_work_time = my_total_work_time;
    }

    public String getMy_total_work_area() {
        return my_total_work_area;
    }

    public void setMy_total_work_area(String my_total_work_area) {
        this.my_total_work_area = my_total_work_area;
    }

    public String getTotal_time() {
        return total_time;
    }

    public void setTotal_time(String total_time) {
        this.total_time = total_time;
    }

    public TopWorkDate getTop_work_data() {
        return top_work_data;
    }

    public void setTop_work_data(TopWorkDate top_work_data) {
        this.top_work_data = top_work_data;
    }
}
