/*
 * Has no fields, so Gson can parse any JSON object into it but keeps none of its data.
 */
package vn.altavik.models;

public class UserInfo {
}
