/*
 * Holds the settings and UI state of one camera device as a plain serializable bean: identity and
 * credentials, stream format and size, network and status codes, and four boolean flags. Callers
 * fill it through one of the constructors and then the setters. Nothing here checks or links the
 * values, so any field that is never set stays null, 0 or false. It implements Serializable
 * without declaring serialVersionUID, so renaming, adding or removing fields changes the
 * serialized form and its computed version id.
 */
package x.jsw.cam.Bean;

import java.io.Serializable;

public class DevInfo implements Serializable {

    /**
     * Read and written through getDevId and setDevId, whose capitalization differs from this
     * field's name.
     */
    private String devid;
    private String videotype;
    private String Password;
    private String Name;
    private String audioType;
    private int width;
    private int height;
    private int timeShrust;
    private int hkid;
    private int channel;
    private int index;

    private String callId;
    private String wanPassword;
    private String remark;
    private String user;
    private int status;
    private int netType;
    private int work_count;
    private int streamType;

    /**
     * The flags are exposed as isOnline/setOnline, isChecked/setChecked, isSelect/setSelect and
     * isGetting/setGetting, and the setters drop the "is" prefix.
     */
    private boolean isOnline;
    private boolean checked;
    private boolean isSelect;
    private boolean isGetting;


    /**
     * Fills only the id and the remark; every other field keeps its default, for example width 0
     * and isOnline false.
     */
    public DevInfo(String devid, String remark) {
        this.devid = devid;
        this.remark = remark;
    }

    /**
     * Sets the id, hkid, both media types and the network type; channel, size, credentials,
     * counters and flags stay at their defaults.
     */
    public DevInfo(String devid, int hkid, String videoType, String audioType, int netType) {
        this.devid = devid;
        this.hkid = hkid;
        this.videotype = videoType;
        this.audioType = audioType;
        this.netType = netType;
    }

    /**
     * Leaves every field at its default so the setters can fill the bean one value at a time.
     */
    public DevInfo() {
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isGetting() {
        return isGetting;
    }

    public void setGetting(boolean getting) {
        isGetting = getting;
    }

    public String getWanPassword() {
        return wanPassword;
    }

    public void setWanPassword(String wanPassword) {
        this.wanPassword = wanPassword;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getHkid() {
        return hkid;
    }

    public void setHkid(int hkid) {
        this.hkid = hkid;
    }

    public String getDevId() {
        return devid;
    }

    public void setDevId(String devId) {
        this.devid = devId;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getAudioType() {
        return audioType;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    /**
     * Name and Password use capitalized field names, so these accessors are the only way to reach
     * them.
     */
    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getVideotype() {
        return videotype;
    }

    public void setVideotype(String videotype) {
        this.videotype = videotype;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getTimeShrust() {
        return timeShrust;
    }

    public void setTimeShrust(int timeShrust) {
        this.timeShrust = timeShrust;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }


    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }


    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getWork_count() {
        return work_count;
    }

    public void setWork_count(int work_count) {
        this.work_count = work_count;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }
}
