/*
 * Holds one movie record as a mutable serializable bean: every field is written and read through
 * plain accessors with no validation or conversion, so values pass through unchanged. Besides its
 * core fields it carries a block of auxiliary fields, such as the linked video's name and host,
 * the Mtype category list and the resolved dimension and area names. The only state beyond the
 * fields is the list created at construction. No call order is required, and any field may stay
 * null or zero.
 */
package com.dortanex.quickbox.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable bean with the same fields as Movie, except that it holds cid instead of
 * createTime and names its v-prefixed accessors with a lower-case v.
 */
public class MovieLocal implements Serializable{

    /**
     * Same value as in Movie and Mtype. Because the value is fixed, adding or removing
     * fields keeps older serialized instances readable, but changing the number does not.
     */
    private static final long serialVersionUID = 5454155825314635342L;

	/**
	 * These label constants pair each alias key with a display string; nothing in this class reads
	 * them, so changing one affects only outside code that looks it up.
	 */
	public static final String TABLE_ALIAS = "Movie";
	public static final String ALIAS_ID = "id";
	public static final String ALIAS_NAME = "电视名称";
	public static final String ALIAS_MTIME = "时长";
	public static final String ALIAS_MYEAR = "年份";
	public static final String ALIAS_ACTOR = "演员";
	public static final String ALIAS_BRIEF = "pic name";
	public static final String ALIAS_PIC_NAME = "电影截图名称";
	public static final String ALIAS_SAVE_PATH = "电影路径";
	public static final String ALIAS_SAVE_NAME = "电影保存名称";
	public static final String ALIAS_PIC_PATH = "电影截图名称";
	
	private Long id ;
	private String name ;
	private String mtime ;
	private String myear ;
	private String actor ;
	private String brief ;
	private String saveName ;
	private String savePath ;
	private String picName ;
	private String picPath ;
	private String picUrl ;   //绝对地址
	private String fileUrl ;	//云视频文件地址
	/**
	 * Being an int, posit starts at 0, which on its own scale means unchanged, so an unset trend
	 * reads as no change rather than as missing.
	 */
	private int posit ;      //趋势值：上升1，不变0，下降-1
	private String tag ;
	private String updateTime ;	
	/**
	 * An unset click count is null, not 0, so callers doing arithmetic on getTimes() must check
	 * for null first.
	 */
	private Long times ;	//点击量
	private Long sourceId ;
	private Long dimensionId ; //难易度
	/**
	 * A primitive int, so price defaults to 0 and can never be null, unlike the Long id fields.
	 */
	private int price ;
	private String director ;  //导演
	private Long areaId ;  //地域
	private String source ;
	private Long cid ;//分类id
	/**
	 * Like posit, this defaults to 0 (unchanged) until set.
	 */
	private int dimensionPosit ;    //难度趋势值
	private String size ;      //文件大小
	/**
	 * online and isLoad are Integer, so they start null; unboxing getOnline() or getIsLoad() into
	 * an int before a value is set throws NullPointerException.
	 */
	private Integer online ;   //是否是本机创建
	private Integer isLoad ;   //是否加载资源（除海报图）
	private Long vId ;    //影片视频ID
	
	//辅助字段
	private String playDate ;    //预约放映日期
	private String vBrief ;       //预约简述
	private String vName ;   //关联的Video名称，有值是热点
	private String vHost ;
	private String vPicName ;
	private String vPicPath ;
	private String vTag ;
	/**
	 * vPosit is a String, not an int like posit, so a trend value here must be parsed before it
	 * can be compared.
	 */
	private String vPosit ;
	/**
	 * Starts as an empty ArrayList so a fresh bean returns an empty list rather than null; since
	 * Mtype.equals compares ids only, contains or remove on this list match any entry with the
	 * same id.
	 */
	private List<Mtype> typeList = new ArrayList<Mtype>(); 
	private String dimension ;       //难易度
	private String area ;            //地域
	
	public MovieLocal() {
	}
	
	/**
	 * Sets only id; every other reference field stays null, the int fields stay 0 and typeList
	 * stays empty.
	 */
	public MovieLocal(Long id) {
		this.id = id;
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
	
	public void setMtime(String value) {
		this.mtime = value;
	}
	
	public String getMtime() {
		return this.mtime;
	}
	
	public void setMyear(String value) {
		this.myear = value;
	}
	
	public String getMyear() {
		return this.myear;
	}
	
	public void setActor(String value) {
		this.actor = value;
	}
	
	public String getActor() {
		return this.actor;
	}
	
	public void setBrief(String value) {
		this.brief = value;
	}
	
	public String getBrief() {
		return this.brief;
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
	
	public void setPicName(String value) {
		this.picName = value;
	}
	
	public String getPicName() {
		return this.picName;
	}
	
	public void setPicPath(String value) {
		this.picPath = value;
	}
	
	public String getPicPath() {
		return this.picPath;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Long getTimes() {
		return times;
	}

	public void setTimes(Long times) {
		this.times = times;
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public Long getAreaId() {
		return areaId;
	}

	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	/**
	 * Returns the live list, not a copy, so adding to the result changes this bean's categories.
	 */
	public List<Mtype> getTypeList() {
		return typeList;
	}

	/**
	 * Stores the given reference as is: passing null makes getTypeList return null, and a list
	 * that isn't Serializable makes serializing this bean throw NotSerializableException.
	 */
	public void setTypeList(List<Mtype> typeList) {
		this.typeList = typeList;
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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Integer getOnline() {
		return online;
	}

	public void setOnline(Integer online) {
		this.online = online;
	}

	public Integer getIsLoad() {
		return isLoad;
	}

	public void setIsLoad(Integer isLoad) {
		this.isLoad = isLoad;
	}

	/**
	 * Lower-case-v accessors give bean property names vName, vHost, vTag and so on, which match
	 * the field names. Movie's getVName-style accessors give VName instead.
	 */
	public String getvName() {
		return vName;
	}

	public void setvName(String vName) {
		this.vName = vName;
	}

	public String getvHost() {
		return vHost;
	}

	public void setvHost(String vHost) {
		this.vHost = vHost;
	}

	public String getvTag() {
		return vTag;
	}

	public void setvTag(String vTag) {
		this.vTag = vTag;
	}

	public String getvPicName() {
		return vPicName;
	}

	public void setvPicName(String vPicName) {
		this.vPicName = vPicName;
	}

	public String getvPicPath() {
		return vPicPath;
	}

	public void setvPicPath(String vPicPath) {
		this.vPicPath = vPicPath;
	}

	public String getvPosit() {
		return vPosit;
	}

	public void setvPosit(String vPosit) {
		this.vPosit = vPosit;
	}

	public Long getvId() {
		return vId;
	}

	public void setvId(Long vId) {
		this.vId = vId;
	}
	
	public int getDimensionPosit() {
		return dimensionPosit;
	}

	public void setDimensionPosit(int dimensionPosit) {
		this.dimensionPosit = dimensionPosit;
	}

	public String getPlayDate() {
		return playDate;
	}

	public void setPlayDate(String playDate) {
		this.playDate = playDate;
	}

	public String getvBrief() {
		return vBrief;
	}

	public void setvBrief(String vBrief) {
		this.vBrief = vBrief;
	}

	public Long getCid() {
		return cid;
	}

	public void setCid(Long cid) {
		this.cid = cid;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	/**
	 * Unlike in Movie, this setter pairs with getUpdateTime, so updateTime is a read-write
	 * bean property here.
	 */
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
}
