package x.jsw.cam.Bean;

/**
 * One row of the rank list.
 */
public class TopWorkDate {
    String nickname;
    String logo;
    String work_time;
    int rank;

    public TopWorkDate(String nickname, String logo, String work_time, int rank) {
        this.nickname = nickname;
        this.logo = logo;
        this.work_time = work_time;
        this.rank = rank;
    }

    public String getNickname() {
        return nickname;
    }

    public String getWork_time() {
        return work_time;
    }
}
