/*
 * Immutable value describing one database version entry: its number, description, modification
 * time, success flag and the script bytes applied. equals and hashCode compare only number,
 * description, date and success, so two entries that differ solely in script bytes are equal.
 */
package com.welvera.osgi.fw.migration.persistence;

import java.util.Arrays;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * 
 * DTO less object representing a database version
 * 
 *
 */
public final class Version {
	
	private final int version;
	
	private final String description;
	private final DateTime modificationDate;
	private final boolean success;
	
	private final byte[] script;

	public Version(int version, String description, DateTime modificationDate, boolean success, byte[] updateScript) {
		this.version = version;
		this.description = description;
		this.modificationDate = modificationDate;
		this.success = success;
		
		// A null script becomes an empty array so getScript never returns null; otherwise the
		// input is copied, so later changes to the caller's array do not affect this object.
		if(updateScript==null)
			this.script = new byte[0];
		else
			script = Arrays.copyOf(updateScript, updateScript.length);
	}
	
	public int getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public DateTime getModificationDate() {
		return modificationDate;
	}

	public boolean getSuccess() {
		return success;
	}

	public byte[] getScript() {
		return script;
	}

	@Override
	public String toString() {
		return "Version [number=" + version + " description=" + description + " date=" + modificationDate + " success=" + success +"]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(version, description, modificationDate, success);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Version))
			return false;
		Version other = (Version) obj;
		// Objects.equals on the int and boolean fields autoboxes them and compares by value; the
		// script is left out to match hashCode.
		return Objects.equals(version, other.version) && Objects.equals(description, other.description)
				&& Objects.equals(modificationDate, other.modificationDate) && Objects.equals(success, other.success);
	}

}
