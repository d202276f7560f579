/*
 * One answer choice of a question. It has getters only, and Gson fills its fields while parsing.
 */
package vn.altavik.models;

public class AnswerInfo {

	private long id;
	private long questionId;
	private String content;

	public long getId() {
		return id;
	}

	public long getQuestionId() {
		return questionId;
	}

	public String getContent() {
		return content;
	}
}
