/*
 * A question as parsed from the server's JSON: its text, speaker and answer choices. A field
 * missing from the JSON stays null or zero.
 */
package vn.altavik.models;

import java.util.List;

public class QuestionInfo {

	private long id;
	private String content;
	private Speaker speaker;
	private List<AnswerInfo> answers;

	public long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public Speaker getSpeaker() {
		return speaker;
	}

	public List<AnswerInfo> getAnswers() {
		return answers;
	}
}
