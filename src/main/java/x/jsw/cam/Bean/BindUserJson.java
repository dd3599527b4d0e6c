package x.jsw.cam.Bean;

import java.util.ArrayList;

/**
 * Answer of the bind calls: the users bound to a camera.
 */
public class BindUserJson {
    private String result;
    private ArrayList<UserInfo> user_data;

    public String getResult() {
        return result;
    }

    public ArrayList<UserInfo> getUser_data() {
        return user_data;
    }
}
