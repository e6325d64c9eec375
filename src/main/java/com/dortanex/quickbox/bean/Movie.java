/*
 * Plain data holder for one movie record: descriptive text, file and picture locations, numeric
 * ids and counters, trend values, a list of Mtype categories and a group of auxiliary v-prefixed
 * fields. Every value is reached only through getters and setters, which store and return it
 * unchanged, with no validation or derived state. None of the fields is transient, so Java
 * serialization writes all of them, including each Mtype in typeList. Boxed fields start null and
 * int fields start 0, which matters to any caller that unboxes or compares them.
 */
package com.dortanex.quickbox.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable bean for one movie. It has the same fields as MovieLocal except that it holds
 * createTime where MovieLocal holds cid, and it has no constructor taking an id.
 */
public class Movie implements Serializable{

    /**
     * Same value as in MovieLocal and Mtype. Because the value is fixed, adding or removing fields
     * does not make older serialized instances unreadable, but changing the number does.
     */
    private static final long serialVersionUID = 5454155825314635342L;

	/**
	 * These are compile-time constants, so their values are copied into any class that uses them,
	 * and a change here takes effect there only after that class is rebuilt.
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
	
	/**
	 * id starts null and is set only through setId, so a caller that unboxes getId() must handle a
	 * bean that was never given one.
	 */
	private Long id ;
	private String name ;
	/**
	 * mtime, myear and size are text, so any ordering done on them goes by characters: "9" sorts
	 * after "10".
	 */
	private String mtime ;
	private String myear ;
	private String actor ;
	private String brief ;
	private String saveName ;
	private String savePath ;
	private String picName ;
	private String picPath ;
	/**
	 * picUrl is stored apart from picPath and picName. The class never builds one from the others,
	 * so each has to be set on its own.
	 */
	private String picUrl ;   //绝对地址
	private String fileUrl ;	//云视频文件地址
	/**
	 * posit is an int, so a new instance reads 0 (unchanged) until it is set. The same holds for
	 * dimensionPosit.
	 */
	private int posit ;      //趋势值：上升1，不变0，下降-1
	private String tag ;
	private String updateTime ;
	private String createTime ;
	/**
	 * times is null until set, so adding one click needs a null check before unboxing.
	 */
	private Long times ;	//点击量
	private Long sourceId ;
	private Long dimensionId ; //难易度
	/**
	 * price reads 0 both when it was never set and when it was set to 0.
	 */
	private int price ;
	private String director ;  //导演
	private Long areaId ;  //地域
	private String source ;
	private int dimensionPosit ;    //难度趋势值
	private String size ;      //文件大小
	/**
	 * online and isLoad are Integer and may be null, unlike the int fields, which default to 0.
	 * Unboxing a null one into an int throws NullPointerException.
	 */
	private Integer online ;   //是否是本机创建
	private Integer isLoad ;   //是否加载资源（除海报图）
	/**
	 * vId, like the other Long fields, stays null until setVId is called.
	 */
	private Long vId ;    //影片视频ID
	
	//辅助字段
	private String playDate ;    //预约放映日期
	private String vBrief ;       //预约简述
	private String vName ;   //关联的Video名称，有值是热点
	private String vHost ;
	private String vPicName ;
	private String vPicPath ;
	private String vTag ;
	private String vPosit ;
	/**
	 * Starts as an empty list, so getTypeList never returns null unless setTypeList(null) has been
	 * called.
	 */
	private List<Mtype> typeList = new ArrayList<Mtype>(); 
	/**
	 * dimension and area are text kept apart from dimensionId and areaId; setting one never
	 * updates its id counterpart.
	 */
	private String dimension ;       //难易度
	private String area ;            //地域
	
	/**
	 * The public no-argument constructor lets reflective mappers and bean tools create an instance
	 * and then fill it through the setters. Every field except typeList starts null or 0.
	 */
	public Movie() {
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
	 * Returns the held list itself, so adding or removing entries changes this bean. contains and
	 * remove go through Mtype.equals, which compares only ids.
	 */
	public List<Mtype> getTypeList() {
		return typeList;
	}

	/**
	 * Keeps the caller's list reference, so later changes by the caller show up here. A null
	 * argument is stored as is.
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

	/**
	 * Any int is accepted; nothing limits it to -1, 0 or 1.
	 */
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

	/**
	 * Passing an int boxes it; passing null clears the value.
	 */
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
	 * Under JavaBeans introspection, getVName, getVHost, getVTag, getVPicName, getVPicPath, getVId
	 * and getVBrief give property names VName, VHost and so on, because two leading capitals are
	 * kept. getvPosit gives vPosit. MovieLocal uses a lower-case v throughout, so copying by
	 * property name between the two classes misses these fields.
	 */
	public String getVName() {
		return vName;
	}

	public void setVName(String vName) {
		this.vName = vName;
	}

	public String getVHost() {
		return vHost;
	}

	public void setVHost(String vHost) {
		this.vHost = vHost;
	}

	public String getVTag() {
		return vTag;
	}

	public void setVTag(String vTag) {
		this.vTag = vTag;
	}

	public String getVPicName() {
		return vPicName;
	}

	public void setVPicName(String vPicName) {
		this.vPicName = vPicName;
	}

	public String getVPicPath() {
		return vPicPath;
	}

	public void setVPicPath(String vPicPath) {
		this.vPicPath = vPicPath;
	}

	public String getvPosit() {
		return vPosit;
	}

	/**
	 * vPosit is a String, unlike the int posit, so it can hold null and any text.
	 */
	public void setvPosit(String vPosit) {
		this.vPosit = vPosit;
	}

	public Long getVId() {
		return vId;
	}

	public void setVId(Long vId) {
		this.vId = vId;
	}
	
	public int getDimensionPosit() {
		return dimensionPosit;
	}

	public void setDimensionPosit(int dimensionPosit) {
		this.dimensionPosit = dimensionPosit;
	}

	/**
	 * playDate is kept as text exactly as set; nothing here parses it or checks it as a date.
	 */
	public String getPlayDate() {
		return playDate;
	}

	public void setPlayDate(String playDate) {
		this.playDate = playDate;
	}

	public String getVBrief() {
		return vBrief;
	}

	public void setVBrief(String vBrief) {
		this.vBrief = vBrief;
	}

	/**
	 * Only setUpStringTime writes updateTime, so this returns null until that method has run.
	 */
	public String getUpdateTime() {
		return updateTime;
	}

	/**
	 * This is the only setter for updateTime. Its name does not pair with getUpdateTime, so bean
	 * introspection sees updateTime as read-only and upStringTime as a separate write-only
	 * property.
	 */
	public void setUpStringTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Returns the same String that was set; createTime and updateTime are not parsed or compared
	 * here.
	 */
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

}
