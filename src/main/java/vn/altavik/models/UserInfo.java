package vn.altavik.models;

/** The user the server finds for a QR code; none of its fields is read. */
public class UserInfo {
}
