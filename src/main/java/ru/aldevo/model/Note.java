package ru.aldevo.model;

/**
 * A child as the children table holds it. The int fields default to 0, and dateEdit and photo can
 * be set but not read back in this class.
 */
public class Note {
    private String dateEdit;
    private String photo;
    private String name;
    private String birthday;
    private int id;
    private int idServer;
    private int sex;
    private int main;
    private int del;

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }


    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }


    public void setIdServer(int idServer) {
        this.idServer = idServer;
    }

    public int getSex() {
        return sex;
    }

    public void setDateEdit(String dateEdit) {
        this.dateEdit = dateEdit;
    }


    public void setMain(int main) {
        this.main = main;
    }


    public int getIdServer() {
        return idServer;
    }

    public void setDel(int del) {
        this.del = del;
    }

    public int getMain() {
        return main;
    }


    public int getDel() {
        return del;
    }

}
