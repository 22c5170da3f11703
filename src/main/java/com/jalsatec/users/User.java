/*
 * Holds the current user's profile in static fields shared by the whole process, so any screen
 * reads and writes one copy. UserSaveSession fills every field but Pais and PhotoFilePath from its
 * arguments. UserCloseSession clears every field but Pais, setting Posid to 0 and the rest to
 * null. isLiveSession counts a session as live only when Posid is nonzero and auth_user, Login and
 * Email are all set.
 */
package com.jalsatec.users;

public class User {
    /**
     * Starts at 0, not null. isLiveSession compares it with == 0, which unboxes the Integer, so a
     * null here throws a NullPointerException there.
     */
    public static Integer Posid = 0;
    public static String Name = null;
    public static String LastName = null;
    /**
     * Private, unlike the other fields, so every access goes through getAuth_user and
     * setAuth_user.
     */
    private static String auth_user = null;
    public static Integer Profesionalarea = null;
    public static String Especialidad = null;
    public static String Login = null;
    public static String Email = null;
    /**
     * Set from the paiid user preference. UserCloseSession never clears it, so it survives a
     * logout.
     */
    public static Integer Pais = null;
    public static String PhotoURL = null;
    /**
     * Only UserCloseSession clears it; UserSaveSession leaves it as it was.
     */
    public static String PhotoFilePath = null;
    /**
     * Receives the paiid argument of UserSaveSession and the country session preference.
     */
    public static Integer dirPais = null;
    public static String confirmed = null;
    public static String updateDate = null;

    /**
     * The paiid argument goes to dirPais, not to Pais.
     */
    public static void UserSaveSession( Integer posid,
                                        String name,
                                        String lastname,
                                        Integer profesionalarea,
                                        String especialidad,
                                        String login,
                                        String email,
                                        Integer paiid,
                                        String auth_user,
                                        String photo,
                                        String confirmed,
                                        String updateDate){

        setPosid(posid);
        setName(name);
        setLastName(lastname);
        setProfesionalarea(profesionalarea);
        setEspecialidad(especialidad);
        setLogin(login);
        setEmail(email);
        setDirPais(paiid);
        setAuth_user(auth_user);
        setPhotoURL(photo);
        setConfirmed(confirmed);
        setUpdateDate(updateDate);
    }

    /**
     * Posid goes back to 0 rather than null so isLiveSession can still compare it.
     */
    public static void UserCloseSession(){
        setPosid(0);
        setName(null);
        setLastName(null);
        setProfesionalarea(null);
        setEspecialidad(null);
        setLogin(null);
        setEmail(null);
        setDirPais(null);
        setAuth_user(null);
        setPhotoURL(null);
        setPhotoFilePath(null);
        setConfirmed(null);
        setUpdateDate(null);
    }

    /**
     * The fields are checked in order; for example, Posid 5 with auth_user and Login set but Email
     * null returns false.
     */
    public static boolean isLiveSession(){
        if (Posid == 0){ return false; }
        if (auth_user == null){ return false;}
        if (Login == null ){ return false; }
        if (Email == null ){ return false; }
        return true;
    }

    public static String getPhotoURL() {
        return PhotoURL;
    }

    /**
     * The splash screen also passes a local file path here, read from the stored photo key.
     */
    public static void setPhotoURL(String photo) {
        PhotoURL = photo;
    }

    public static String getPhotoFilePath() {
        return PhotoFilePath;
    }

    public static void setPhotoFilePath(String photoFilePath) {
        PhotoFilePath = photoFilePath;
    }

    public static Integer getPosid() {
        return Posid;
    }

    public static void setPosid(Integer Posid) {
        User.Posid = Posid;
    }

    public static String getName() {
        return Name;
    }

    public static void setName(String name) {
        User.Name = name;
    }

    public static String getLastName() {
        return LastName;
    }

    public static void setLastName(String lastName) {
        User.LastName = lastName;
    }

    public static String getAuth_user() {
        return auth_user;
    }

    public static void setAuth_user(String auth_user) {
        User.auth_user = auth_user;
    }

    public static Integer getProfesionalarea() {
        return Profesionalarea;
    }

    public static void setProfesionalarea(Integer profesionalarea) {
        User.Profesionalarea = profesionalarea;
    }

    public static String getEspecialidad() {
        return Especialidad;
    }

    public static void setEspecialidad(String especialidad) {
        User.Especialidad = especialidad;
    }

    public static String getLogin() {
        return Login;
    }

    public static void setLogin(String userLogin) {
        User.Login = userLogin;
    }

    public static String getEmail() {
        return Email;
    }

    public static void setEmail(String userEmail) {
        User.Email = userEmail;
    }

    public static Integer getPais() {
        return Pais;
    }

    public static void setPais(Integer userPais) {
        Pais = userPais;
    }

    public static Integer getDirPais() {
        return dirPais;
    }

    public static void setDirPais(Integer dirpais) {
        dirPais = dirpais;
    }

    public static void setConfirmed(String confirmed) {
        User.confirmed = confirmed;
    }

    public static String getConfirmed() {
        return confirmed;
    }

    public static void setUpdateDate(String data) {
        User.updateDate = data;
    }

    public static String getUpdateDate() {
        return updateDate;
    }
}
