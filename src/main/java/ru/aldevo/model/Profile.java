package ru.aldevo.model;

import java.util.ArrayList;

/**
 * Every field is boxed or a reference and starts null. Callers unboxing getAge, getHeight or
 * similar getters must check for null first.
 */
public class Profile {
    private String name;
    private Integer id;
    private Integer age;
    private Integer birthYear;
    private Boolean active;
    private String gender;
    private String phone;
    private String email;
    private String extra;
    private String country;
    private String city;
    private String notes;
    private String photo;
    private Integer length;
    private Integer weight;
    private Integer height;
    private Integer chest;
    private Integer waist;
    /**
     * arm and headSize can be set but have no getters in this class.
     */
    private Integer arm;
    private Integer headSize;

    /**
     * getMeasures returns the same list that was set, so changes made through it affect this
     * profile.
     */
    private ArrayList<Measure> measures;

    public String getName() {
        return name;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMeasures(ArrayList<Measure> measures) {
        this.measures = measures;
    }


    public String getCity() {
        return city;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setCity(String city) {
        this.city = city;
    }


    public String getCountry() {
        return country;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public void setCountry(String country) {
        this.country = country;
    }


    public String getPhone() {
        return phone;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    public String getEmail() {
        return email;
    }

    public void setChest(Integer chest) {
        this.chest = chest;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public ArrayList<Measure> getMeasures() {
        return measures;
    }

    public void setWaist(Integer waist) {
        this.waist = waist;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    public String getNotes() {
        return notes;
    }

    public void setArm(Integer arm) {
        this.arm = arm;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }


    public String getGender() {
        return gender;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }


    public String getPhoto() {
        return photo;
    }

    public void setHeadSize(Integer headSize) {
        this.headSize = headSize;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }


    public String getExtra() {
        return extra;
    }

    public void setBirthYear(Integer birthYear) {
        this.birthYear = birthYear;
    }


    public Integer getId() {
        return id;
    }

    public Boolean isActive() {
        return active;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getLength() {
        return length;
    }


    public Integer getWeight() {
        return weight;
    }

    public Integer getChest() {
        return chest;
    }


    public Integer getWaist() {
        return waist;
    }

    public Integer getAge() {
        return age;
    }


    public Integer getBirthYear() {
        return birthYear;
    }

}
