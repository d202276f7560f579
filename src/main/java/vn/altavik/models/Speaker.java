/*
 * The speaker of a question, carrying only a name.
 */
package vn.altavik.models;

public class Speaker {

	private String name;

	public String getName() {
		return name;
	}
}
