/*
 * Holds one game's data as a bean: catalogue text, download and package details, numeric flags,
 * version values, and lists of extension games, data packs and SayGame entries. Every getter and
 * setter is a plain field access, except that the injection mode getter maps 0 to 1. Equality and
 * hashing use gameid alone, so collections treat two entries with the same id as one game. The
 * object is Serializable, with its ApplicationInfo excluded as transient.
 */
package com.dortabex.center.common.bean;

import android.content.pm.ApplicationInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Extends CollectItemType and implements PageItemType, so one instance fits lists typed by either.
 * Java serialization writes every non-transient field, including videoInfo and the three lists, so
 * their non-null contents must be Serializable or writeObject throws NotSerializableException.
 */
public class GameInfoList extends CollectItemType implements PageItemType, Serializable {


    /**
     * Transient, so serialization skips it and it reads back as null; code that needs it after a
     * round trip must set it again.
     */
    private transient ApplicationInfo applicationInfo;

    private VideoInfo videoInfo;
    /**
     * Starts as true, so a freshly constructed item counts as selected until setSelect(false) is
     * called.
     */
    private boolean select = true;
    private String external_links;//扩展链接
    private int isShelves;//是否上架
    private int repairflag;

    /**
     * Every new instance gets item type 2002 through the inherited setter, so callers need not set
     * it.
     */
    public GameInfoList() {
        this.setRecItemType(2002);
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    //游戏id
    private String gameid;
    //类型id
    private int type;
    //游戏名
    private String gamename;
    //类型名称
    private String typename;
    //游戏版本号
    private String versionname;
    /**
     * Numeric value kept alongside the text versionname; each is set on its own, and nothing here
     * keeps the two in step.
     */
    private int versioncode;
    //云游戏标志
    private int cloudflag;
    //游戏大小
    private String size;
    //下载地址
    private String downloadurl;
    //游戏简述
    private String synopsis;
    //游戏描述
    private String descript;
    //星级
    private String starnum;
    //下载值
    private String downnum;
    //游戏图标地址
    private String iconpath;
    //评论数
    private int commentnum;
    //是否显示底部线条
    private boolean isShowBottomLine;
    //游戏厂商
    private String agent;


    private List<GameInfo> extend_pack;//扩展包

    public String getExternal_links() {
        return external_links;
    }

    public void setExternal_links(String external_links) {
        this.external_links = external_links;
    }

    public int getIsShelves() {
        return isShelves;
    }

    public void setIsShelves(int isShelves) {
        this.isShelves = isShelves;
    }

    public int getRepairflag() {
        return repairflag;
    }

    public void setRepairflag(int repairflag) {
        this.repairflag = repairflag;
    }

    private String compatible;//兼容


    /**
     * A long, unlike the String size field, so values above Integer.MAX_VALUE fit.
     */
    private long apksize;
    private List<ObbFilePath> datapack;//obb资源数据包

    public long getApksize() {
        return apksize;
    }

    public void setApksize(long apksize) {
        this.apksize = apksize;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    private String lang;//语言


    /**
     * Separate from gameid; equals and hashCode ignore it.
     */
    private String id;


    private String repairname;//补丁游戏名字

    public String getRepairname() {
        return repairname;
    }

    public void setRepairname(String repairname) {
        this.repairname = repairname;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * An int flag stored next to the gflagname text; nothing here derives one from the other.
     */
    private int gflag;


    private String typeTargetPath;//游戏类型对应的路径

    private String img_type;

    public String getImg_type() {
        return img_type;
    }

    public void setImg_type(String img_type) {
        this.img_type = img_type;
    }

    public String getGflagname() {
        return gflagname;
    }

    public void setGflagname(String gflagname) {
        this.gflagname = gflagname;
    }

    private String gflagname;
    private int opengametype;//打开游戏方式
    private String packname;//游戏包名

    private String giftflag;//有无礼包

    //签名
    private String signature;


    //广告地址
    private String banner;


    private boolean notFromPhone;


    public int getHandleflag() {
        return handleflag;
    }

    public void setHandleflag(int handleflag) {
        this.handleflag = handleflag;
    }

    private int handleflag;


    public boolean isNotFromPhone() {
        return notFromPhone;
    }

    public void setNotFromPhone(boolean notFromPhone) {
        this.notFromPhone = notFromPhone;
    }

    public int getOpengametype() {
        return opengametype;
    }

    public void setOpengametype(int opengametype) {
        this.opengametype = opengametype;
    }

    public String getTypeTargetPath() {
        return typeTargetPath;
    }

    public void setTypeTargetPath(String typeTargetPath) {
        this.typeTargetPath = typeTargetPath;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCompatible() {
        return compatible;
    }

    public void setCompatible(String compatible) {
        this.compatible = compatible;
    }

    public List<ObbFilePath> getDatapack() {
        return datapack;
    }

    public void setDatapack(List<ObbFilePath> datapack) {
        this.datapack = datapack;
    }

    public String getGiftflag() {
        return giftflag;
    }

    public void setGiftflag(String giftflag) {
        this.giftflag = giftflag;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getCloudflag() {
        return cloudflag;
    }

    public void setCloudflag(int cloudflag) {
        this.cloudflag = cloudflag;
    }

    public String getVersionname() {
        return versionname;
    }

    public void setVersionname(String versionname) {
        this.versionname = versionname;
    }

    public int getGflag() {
        return gflag;
    }

    public void setGflag(int gflag) {
        this.gflag = gflag;
    }

    public boolean isShowBottomLine() {
        return isShowBottomLine;
    }

    public void setShowBottomLine(boolean showBottomLine) {
        isShowBottomLine = showBottomLine;
    }

    public int getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(int versioncode) {
        this.versioncode = versioncode;
    }

    /**
     * Longs that default to 0; nothing in this class fills them, so they hold only what callers
     * set.
     */
    private long instanllTime;
    private long launchTime;
    private int injectmode;
    /**
     * Elements are instances of the inner SayGame class, each tied to an enclosing GameInfoList.
     */
    private List<SayGame> sayGame;
    private String gameTips;
    private boolean isLocalGame;

    public boolean isLocalGame() {
        return isLocalGame;
    }

    public void setLocalGame(boolean localGame) {
        isLocalGame = localGame;
    }

    // 未设置时默认为1
    public int getInjectmode() {
        // An explicit 0 reads back as 1 as well: after setInjectmode(0) the result is 1, after
        // setInjectmode(3) it is 3, and negative values pass through unchanged.
        return (injectmode == 0) ? 1 : injectmode;
    }

    public void setInjectmode(int injectmode) {
        this.injectmode = injectmode;
    }

    /**
     * Compares only gameid: two entries with id "7" and different names are equal, so a HashSet
     * keeps the first and List.remove deletes the first match. Because getClass is compared, a
     * subclass instance never equals a plain GameInfoList. A null gameid on this object throws
     * NullPointerException, while a null gameid on the other object just gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GameInfoList info = (GameInfoList) o;
        return gameid.equals(info.gameid);
    }

    /**
     * Derived from gameid to stay consistent with equals; a null gameid throws
     * NullPointerException, so an object without an id cannot go into a hash-based collection.
     */
    @Override
    public int hashCode() {
        return gameid.hashCode();
    }

    public List<GameInfo> getExtend_pack() {
        return extend_pack;
    }

    public void setExtend_pack(List<GameInfo> extend_pack) {
        this.extend_pack = extend_pack;
    }

    public List<SayGame> getSayGame() {
        return sayGame;
    }

    public void setSayGame(List<SayGame> sayGame) {
        this.sayGame = sayGame;
    }

    public String getGameTips() {
        return gameTips;
    }

    public void setGameTips(String gameTips) {
        this.gameTips = gameTips;
    }

    /**
     * As a non-static inner class, each instance holds a hidden reference to its enclosing
     * GameInfoList, which Java serialization writes along with it; direct creation needs an outer
     * instance, as in outer.new SayGame().
     */
    public class SayGame implements Serializable {
        private String id;

        private String title;

        private String photopath;

        private String background;

        private String url;

        private String desc;

        private String author;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPhotopath() {
            return photopath;
        }

        public void setPhotopath(String photopath) {
            this.photopath = photopath;
        }

        public String getBackground() {
            return background;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }
    }

    public int getCommentnum() {
        return commentnum;
    }

    public void setCommentnum(int commentnum) {
        this.commentnum = commentnum;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getGameid() {
        return gameid;
    }

    /**
     * Changing gameid changes hashCode, so don't call this while the object is a key in a HashMap
     * or an element of a HashSet.
     */
    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGamename() {
        return gamename;
    }

    public void setGamename(String gamename) {
        this.gamename = gamename;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public String getStarnum() {
        return starnum;
    }

    public void setStarnum(String starnum) {
        this.starnum = starnum;
    }

    public String getDownnum() {
        return downnum;
    }

    public void setDownnum(String downnum) {
        this.downnum = downnum;
    }

    public String getIconpath() {
        return iconpath;
    }

    public void setIconpath(String iconpath) {
        this.iconpath = iconpath;
    }

    public String getPackname() {
        return packname;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }

    public long getInstanllTime() {
        return instanllTime;
    }

    public void setInstanllTime(long instanllTime) {
        this.instanllTime = instanllTime;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }
}
