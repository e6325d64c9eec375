/*
 * Serializable link between an app id and a right id, carrying its own id and a name. Equality and
 * hashing use only that id, in the same way as App, which keeps a list of these in its rightList.
 */
package com.dortanex.quickbox.bean;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class AppAndRights implements Serializable {
	
	public static final String ALIAS_APP_ID="app id";
	public static final String ALIAS_RIGHT_ID="app right id";
	
	public static final String TABLE_ALIAS = "AppAndRights";
	
	private Long appId;
	private Long rightId;
	private Long id;
	private String name;
	
	/**
	 * Holds the same value as App's; each class is checked against its own UID, so the shared
	 * value has no effect between them.
	 */
	private static final long serialVersionUID = 5454155825314635342L;
	
	public void setAppId(Long value) {
        this.appId = value;
    }
	
	public Long getAppId() {
        return this.appId;
    }
	public void setRightId(Long value) {
        this.rightId = value;
    }
	
	public Long getRightId() {
        return this.rightId;
    }

	/**
	 * A null id hashes to 0, which agrees with equals treating two null ids as equal.
	 */
	public int hashCode() {
				return id == null ? 0 : id.hashCode();
	}


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AppAndRights))
            return false;

        if (this == obj)
            return true;

        AppAndRights rhs = (AppAndRights) obj;
        return new EqualsBuilder()
           		.append(this.getId(), rhs.getId())
        		.isEquals();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "AppAndRights [appId=" + appId + ", rightId=" + rightId
				+ ", id=" + id + ", name=" + name + "]";
	}
}
