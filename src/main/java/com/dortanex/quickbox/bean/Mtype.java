/*
 * Represents one movie category as an id and a name, serializable so it can travel inside a movie
 * bean's type list. Equality and hashing use only the id, so the name never affects matching in
 * lists or sets.
 */
package com.dortanex.quickbox.bean;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Mtype implements Serializable{

    private static final long serialVersionUID = 5454155825314635342L;

	public static final String TABLE_ALIAS = "Mtype";
	public static final String ALIAS_ID = "id";
	public static final String ALIAS_NAME = "电影类型";
	
	private Long id ;
	private String name ;
	
	public Mtype() {
	}
	
	public Mtype(Long id) {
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
	
	@Override
	public int hashCode() {
		// Two types with null ids both hash to 0 and, through EqualsBuilder, compare equal, so new
		// Mtype() equals new Mtype().
		return id == null ? 0 : id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Mtype))
			return false;
		if (this == obj)
			return true;
		Mtype other = (Mtype) obj;
		return new EqualsBuilder().append(this.getId(), other.getId()).isEquals();
	}
}
