package ru.aldevo.model;

/**
 * A user's feedback thread in the admins' list: last message, unread count and paid mark.
 */
public class FeedbackUser {
    public int id;
    public int idUser;
    public String account;
    public String lastEdit;
    public String message;
    public int count;
    public int deleted;
    public int isPayed;

    public FeedbackUser(int id, int idUser, String account, String lastEdit, String message,
                        int count, int deleted, int isPayed) {
        this.id = id;
        this.idUser = idUser;
        this.account = account;
        this.lastEdit = lastEdit;
        this.message = message;
        this.count = count;
        this.deleted = deleted;
        this.isPayed = isPayed;
    }
}
