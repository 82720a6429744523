/*
 * Declares an abstract key-value store for subclasses to implement. Strings can be written, read
 * with a caller-supplied default, and cleared by key. A separate set/get pair handles security
 * values, and typed getters and setters cover booleans, doubles and integers.
 */
package com.Allabex.Shared.Generated;

public abstract class KeyValueStorage
{
	public abstract void setValue(String key, String value);

	public abstract String getValue(String key, String defaultValue);
	
	public abstract void clearValue(String key);
	
	public abstract void setSecurityValue(String key, String value) ;
	
	public abstract String getSecurityValue(String key, String defaultValue) ;
	
	public abstract boolean getBool(String key, boolean defaultValue) ;
	
	public abstract void setBool(String key, boolean value) ;
	
	public abstract double getDouble(String key, double defaultValue) ;
	
	public abstract void setDouble(String key, double value) ;
	
	public abstract int getInteger(String key, int defaultValue) ;
	
	public abstract void setInteger(String key, int value) ;
	


}
