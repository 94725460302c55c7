package ru.aldevo.model;

/**
 * A message of a feedback thread; isAdmin is 1 for the developers' answers.
 */
public class FeedbackItem {
    public int id;
    public String message;
    public String imagePath;
    public String date;
    public int isAdmin;
    public int idUser;
    public int del;

    public FeedbackItem(int id, String message, String imagePath, String date, int isAdmin,
                        int idUser, int del) {
        this.id = id;
        this.message = message;
        this.imagePath = imagePath;
        this.date = date;
        this.isAdmin = isAdmin;
        this.idUser = idUser;
        this.del = del;
    }
}
