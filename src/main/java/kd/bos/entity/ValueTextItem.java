/*
 * Holds one mutable, serializable pair of strings: a value and its text.
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class ValueTextItem implements Serializable {
	
	String value;
	String text;
	
	public ValueTextItem(String value, String text) {
		super();
		this.value = value;
		this.text = text;
	}

	@KSMethod
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@KSMethod
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	
	
}
