/*
 * Serializable bean for one app listing: identity, type ids, description, flags, download count,
 * logo and save locations, plus lists of pictures and rights. Equality and hashing depend only on
 * id. Natural ordering sorts by download count, highest first. The ALIAS constants pair field keys
 * with display labels.
 */
package com.dortanex.quickbox.bean;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class App implements Serializable,Comparable<App>{
	
	/**
	 * The table alias and the field aliases are constant labels; none of the methods here read
	 * them.
	 */
	public static final String TABLE_ALIAS = "App";
	public static final String ALIAS_ID = "id";	
	public static final String ALIAS_NAME = "应用名";	
	public static final String ALIAS_PACKAGE_NAME = "包名";	
	public static final String ALIAS_APP_TYPE_ID = "app 类型";	
	public static final String ALIAS_APP_SUB_TYPE_ID="app 子类型，如游戏的分类";
	public static final String ALIAS_BRIEF = "应用简介";	
	public static final String ALIAS_VOLUME = "应用大小";	
	public static final String ALIAS_IS_SAFE = "是否安全";	
	public static final String ALIAS_IS_FREE = "是否免费";	
	public static final String ALIAS_IS_AD = "是否有广告";	
	public static final String ALIAS_VERSION = "软件版本";	
	public static final String ALIAS_LOAD_TIMES = "下载次数";	
	public static final String ALIAS_LANGUAGE = "语言";	
	public static final String ALIAS_UPDATE_TIME = "更新时间";	
	public static final String ALIAS_LOGO="logo地址";
	public static final String ALIAS_DEVELOPER = "作者";	
	public static final String ALIAS_SAVE_NAME = "保存名称";	
	public static final String ALIAS_SAVE_PATH = "保存路径";	
	/**
	 * Fixes the serialized form's version so saved or transferred instances match across builds of
	 * this class.
	 */
	private static final long serialVersionUID = 5454155825314635342L;
	private String createTime;
	
	private Long id;
	private String name;
	private String packageName;
	private Long appTypeId;
	private Long appSubTypeId;
	private String brief;
	private String volume;
	private Integer isSafe;
	private Integer isFree;
	private Integer isAd;
	private String version;
	private Long loadTimes;
	private String language;
	private String updateTime;
	/**
	 * Decoded icon image kept alongside the logo name and path fields.
	 */
	private Bitmap icon;
	private String logoName;
	private String logoPath;
	private String developer;
	private String saveName;
	private String savePath;
	private String sys;
	private String pubDate;
	private String ip;
	/**
	 * Both lists start empty rather than null, so callers can add to them at once unless a setter
	 * replaces them.
	 */
	private List<AppPic> picList = new ArrayList<AppPic>();;
	private List<AppAndRights> rightList = new ArrayList<AppAndRights>();
    private String tag;
    private String picUrl;
    private int posit;
    private String fileUrl;
    private Integer online;
	/**
	 * Integer, so null is possible alongside any numeric value.
	 */
	private Integer isNetwork;//是否联网
	@Override
	public String toString() {
		// Leaves out createTime, fileUrl, online and isNetwork; the picture and right lists are
		// printed through their own toString.
		return "App [id=" + id + ", name=" + name + ", packageName="
				+ packageName + ", appTypeId=" + appTypeId + ", appSubTypeId="
				+ appSubTypeId + ", brief=" + brief + ", volume=" + volume
				+ ", isSafe=" + isSafe + ", isFree=" + isFree + ", isAd="
				+ isAd + ", version=" + version + ", loadTimes=" + loadTimes
				+ ", language=" + language + ", updateTime=" + updateTime
				+ ", logoName=" + logoName + ", logoPath=" + logoPath
				+ ", developer=" + developer + ", saveName=" + saveName
				+ ", savePath=" + savePath + ", sys=" + sys + ", pubDate="
				+ pubDate + ", tag=" + tag + ", ip=" + ip + ", picList="
				+ picList + ", rightList=" + rightList + ", picUrl=" + picUrl
				+ ", posit=" + posit + ", icon=" + icon + "]";
	}

	public App() {
		
	}
	/**
	 * Sets only id, which is enough for equals and hashCode to match a fully filled instance with
	 * the same id.
	 */
	public App(Long id) {
		this.id=id;
    }
	
	public void setId(Long value) {
        this.id = value;
    }
	
	public Long getId() {
        return this.id;
    }
	public void setName(String value) {
        this.name = value;
    }
	
	public String getName() {
        return this.name;
    }
	public void setPackageName(String value) {
        this.packageName = value;
    }
	
	public String getPackageName() {
        return this.packageName;
    }
	public void setAppTypeId(Long value) {
        this.appTypeId = value;
    }
	
	public Long getAppTypeId() {
        return this.appTypeId;
    }
	public void setAppSubTypeId(Long value) {
        this.appSubTypeId = value;
    }
	
	public Long getAppSubTypeId() {
        return this.appSubTypeId;
    }
	public void setBrief(String value) {
        this.brief = value;
    }
	
	public String getBrief() {
        return this.brief;
    }
	public void setVolume(String value) {
        this.volume = value;
    }
	
	public String getVolume() {
        return this.volume;
    }
	public void setIsSafe(Integer value) {
        this.isSafe = value;
    }
	
	public Integer getIsSafe() {
        return this.isSafe;
    }
	public void setIsFree(Integer value) {
        this.isFree = value;
    }
	
	public Integer getIsFree() {
        return this.isFree;
    }
	public void setIsAd(Integer value) {
        this.isAd = value;
    }
	
	public Integer getIsAd() {
        return this.isAd;
    }
	public void setVersion(String value) {
        this.version = value;
    }
	
	public String getVersion() {
        return this.version;
    }
	public void setLoadTimes(Long value) {
        this.loadTimes = value;
    }
	
	public Long getLoadTimes() {
        return this.loadTimes;
    }
	public void setLanguage(String value) {
        this.language = value;
    }
	
	public String getLanguage() {
        return this.language;
    }
	public void setUpdateTime(String value) {
        this.updateTime = value;
    }
	
	public String getUpdateTime() {
        return this.updateTime;
    }
	
	
	public String getLogoName() {
		return logoName;
	}

	public void setLogoName(String logoName) {
		this.logoName = logoName;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public void setDeveloper(String value) {
        this.developer = value;
    }
	
	public String getDeveloper() {
        return this.developer;
    }
	public void setSaveName(String value) {
        this.saveName = value;
    }
	
	public String getSaveName() {
        return this.saveName;
    }
	public void setSavePath(String value) {
        this.savePath = value;
    }
	
	public String getSavePath() {
        return this.savePath;
    }
	public String getSys() {
		return sys;
	}

	public void setSys(String sys) {
		this.sys = sys;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * Returns the held list itself, so changes made by the caller show up in this App.
	 */
	public List<AppPic> getPicList() {
		return picList;
	}

	public void setPicList(List<AppPic> picList) {
		this.picList = picList;
	}

	public List<AppAndRights> getRightList() {
		return rightList;
	}

	public void setRightList(List<AppAndRights> rightList) {
		this.rightList = rightList;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}


	public int getPosit() {
		return posit;
	}

	public void setPosit(int posit) {
		this.posit = posit;
	}

	/**
	 * Compares only id, via EqualsBuilder; two Apps whose ids are both null count as equal, and
	 * the instanceof check returns false for null.
	 */
	public boolean equals(Object obj) {

	        if (!(obj instanceof App))
	            return false;
	        if (this == obj)
	            return true;
	        App rhs = (App) obj;
	        return new EqualsBuilder()
	             		.append(this.getId(), rhs.getId())
	            		.isEquals();
	}

	public int hashCode() {
		// Matches equals: a null id hashes to 0, otherwise the Long's hash is used.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Orders by loadTimes descending: 100 against 50 gives -1, so the busier app sorts first, and
	 * equal counts give 0. A null loadTimes on either side throws NullPointerException on
	 * unboxing. Two apps with different ids but equal counts compare as 0, so ordering does not
	 * agree with equals.
	 */
	@Override
	public int compareTo(App another) {
		if(this.loadTimes>=another.loadTimes){
			if(this.loadTimes>another.loadTimes){
				return -1;
			}else{
				return 0;
			}
		}
		return 1;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public Integer getOnline() {
		return online;
	}

	public void setOnline(Integer online) {
		this.online = online;
	}

	public Integer getIsNetwork() {
		return isNetwork;
	}

	public void setIsNetwork(Integer isNetwork) {
		this.isNetwork = isNetwork;
	}
	
}
