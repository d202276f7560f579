/*
 * Body of the reply to a posted answer; Gson reads it into the single content field.
 */
package vn.altavik.models;

public class AnswerQuestionResponse {

	private String content;

	public String getContent() {
		return content;
	}
}
