package x.jsw.cam.Bean;

import java.util.List;

/**
 * Answer of the cloud's user calls and of the sign-in services, as Gson reads it.
 */
public class UserJson {
    private String result;
    private String msg;
    private String userid;
    private String access_token;
    private String openid;
    private String nickname;
    private String headimgurl;
    private String logo_url;
    private UserInfo user_data;
    private List<DevInfo> dev_data;

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getUserid() {
        return userid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public UserInfo getUser_data() {
        return user_data;
    }

    public List<DevInfo> getDev_data() {
        return dev_data;
    }
}
