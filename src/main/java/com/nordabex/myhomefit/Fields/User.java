/*
 * Holds one user's profile together with account data and upload flags for several services, and
 * can be serialized as a whole. The no-argument constructor fills in defaults, and the copy
 * constructor assigns every field from another instance. Credential and token fields are meant to
 * hold AES ciphertext. Each ...AndEncrypt setter encrypts through AESCrypt with the key from
 * AESCrypt.getSecretKey(), and each ...AsDecrypt getter reverses that, while the plain getters and
 * setters pass the stored string through unchanged. Crypto failures are logged through MyLog
 * instead of being thrown, leaving an empty string. equals compares every field, and hashCode
 * mixes a subset of them plus the picture bytes.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.Crypto.AESCrypt;
import com.nordabex.myhomefit.Utility.MyLog;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Objects;

import org.joda.time.LocalDateTime;

/**
 * Implementing Serializable means every field here, including the ciphertext strings and the
 * picture bytes, is part of the serialized form, so adding or renaming fields changes that form.
 */
public class User implements Serializable {


    /**
     * Assigns defaults to the profile, Garmin, Google Fit, Strava and TrainingPeaks fields and
     * ftp; the Runalyze fields, picture and auto-export flags are not touched and keep Java
     * defaults (null strings, 0, false, null array).
     */
    public User() {
        uid = -1L;
        name = "";
        height = 180;
        weight = 80;
        sex = 0;
        // Both the date and the time of now() are overwritten, so the default birthday does not
        // depend on when the constructor runs.
        birthday = LocalDateTime.now().withDate(1980,1,1).withTime(0,0,0,0);
        // Empty strings rather than null let the decrypt getters return "" through their isEmpty
        // check without calling AESCrypt at all.
        garminUserName = "";
        garminUserPassword = "";
        garminUpload = false;
        
        googleFitEmail = "";
        googleFitUpload = false;
        
        stravaAthleteId = 0;
        stravaAthleteName = "";
        stravaAccessToken = "";
        stravaRefreshToken = "";
        stravaExpiresAt = 0;
        stravaUpload = false;

        trainingpeaksAthleteId = 0;
        trainingpeaksAthleteName = "";
        trainingpeaksAccessToken = "";
        trainingpeaksRefreshToken = "";
        trainingpeaksExpiresAt = 0;
        trainingpeaksUpload = false;

        ftp = 100;
    }

    /**
     * Prints the fields as stored, so credentials and tokens set through the encrypting setters
     * appear as ciphertext; the Runalyze fields and picture are not part of the output.
     */
    @Override
    public String toString() {
        return "User{" +
                "uid=" + uid +
                ", name='" + name + '\'' +
                ", birthday=" + birthday +
                ", height=" + height +
                ", weight=" + weight +
                ", sex=" + sex +
                ", garminUserName='" + garminUserName + '\'' +
                ", garminUserPassword='" + garminUserPassword + '\'' +
                ", garminUpload=" + garminUpload +
                ", googleFitEmail='" + googleFitEmail + '\'' +
                ", googleFitUpload=" + googleFitUpload +
                ", stravaAthleteId=" + stravaAthleteId +
                ", stravaAthleteName='" + stravaAthleteName + '\'' +
                ", stravaAccessToken='" + stravaAccessToken + '\'' +
                ", stravaRefreshToken='" + stravaRefreshToken + '\'' +
                ", stravaExpiresAt=" + stravaExpiresAt +
                ", stravaUpload=" + stravaUpload +
                ", trainingpeaksAthleteId=" + trainingpeaksAthleteId +
                ", trainingpeaksAthleteName='" + trainingpeaksAthleteName + '\'' +
                ", trainingpeaksAccessToken='" + trainingpeaksAccessToken + '\'' +
                ", trainingpeaksRefreshToken='" + trainingpeaksRefreshToken + '\'' +
                ", trainingpeaksExpiresAt=" + trainingpeaksExpiresAt +
                ", trainingpeaksUpload=" + trainingpeaksUpload +
                ", autoExportCSV=" + autoExportCSV +
                ", autoExportTCX=" + autoExportTCX +
                ", autoExportFIT=" + autoExportFIT +
                ", ftp=" + ftp +
                '}';
    }

    /**
     * Copies by plain assignment, so the new user shares the same picture array and birthday
     * object as the source; a null argument throws NullPointerException at the first field read.
     */
    public User(User user) {
        uid = user.uid;
        name = user.name;
        birthday = user.birthday;
        height = user.height;
        weight = user.weight;
        sex = user.sex;
        picture = user.picture;
        
        garminUserName = user.garminUserName;
        garminUserPassword = user.garminUserPassword;
        garminUpload = user.garminUpload;

        googleFitEmail = user.googleFitEmail;
        googleFitUpload = user.googleFitUpload;

        stravaAthleteId = user.stravaAthleteId;
        stravaAthleteName = user.stravaAthleteName;
        stravaAccessToken = user.stravaAccessToken;
        stravaRefreshToken = user.stravaRefreshToken;
        stravaExpiresAt = user.stravaExpiresAt;
        stravaUpload = user.stravaUpload;

        trainingpeaksAthleteId = user.trainingpeaksAthleteId;
        trainingpeaksAthleteName = user.trainingpeaksAthleteName;
        trainingpeaksAccessToken = user.trainingpeaksAccessToken;
        trainingpeaksRefreshToken = user.trainingpeaksRefreshToken;
        trainingpeaksExpiresAt = user.trainingpeaksExpiresAt;
        trainingpeaksUpload = user.trainingpeaksUpload;

        runalyzeAthleteId = user.runalyzeAthleteId;
        runalyzeAthleteName = user.runalyzeAthleteName;
        runalyzeAccessToken = user.runalyzeAccessToken;
        runalyzeRefreshToken = user.runalyzeRefreshToken;
        runalyzeExpiresAt = user.runalyzeExpiresAt;
        runalyzeUpload = user.runalyzeUpload;


        autoExportCSV = user.autoExportCSV;
        autoExportTCX = user.autoExportTCX;
        autoExportFIT = user.autoExportFIT;
        ftp = user.ftp;
    }

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals a User.
     * Weight uses Float.compare, the picture is compared by content with Arrays.equals, and
     * strings go through Objects.equals, so two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            User user = (User) o;

            return uid == user.uid && height == user.height && Float.compare(user.weight, weight) == 0 && sex == user.sex &&
                    Objects.equals(name, user.name) && Objects.equals(birthday, user.birthday) && Arrays.equals(picture, user.picture) &&
                    Objects.equals(autoExportCSV, user.autoExportCSV) && Objects.equals(autoExportTCX, user.autoExportTCX) && Objects.equals(autoExportFIT, user.autoExportFIT) &&
                    Objects.equals(garminUserName, user.garminUserName) && Objects.equals(garminUserPassword, user.garminUserPassword) && garminUpload == user.garminUpload &&
                    Objects.equals(googleFitEmail, user.googleFitEmail) && googleFitUpload == user.googleFitUpload &&
                    Objects.equals(stravaAthleteName, user.stravaAthleteName) && Objects.equals(stravaAccessToken, user.stravaAccessToken) && Objects.equals(stravaRefreshToken, user.stravaRefreshToken) && stravaAthleteId == user.stravaAthleteId && stravaExpiresAt == user.stravaExpiresAt && stravaUpload == user.stravaUpload &&
                    Objects.equals(trainingpeaksAthleteName, user.trainingpeaksAthleteName) && Objects.equals(trainingpeaksAccessToken, user.trainingpeaksAccessToken) && Objects.equals(trainingpeaksRefreshToken, user.trainingpeaksRefreshToken) && trainingpeaksAthleteId == user.trainingpeaksAthleteId && trainingpeaksExpiresAt == user.trainingpeaksExpiresAt &&
                    trainingpeaksUpload == user.trainingpeaksUpload &&
                    Objects.equals(runalyzeAthleteName, user.runalyzeAthleteName) && Objects.equals(runalyzeAccessToken, user.runalyzeAccessToken) && Objects.equals(runalyzeRefreshToken, user.runalyzeRefreshToken) && runalyzeAthleteId == user.runalyzeAthleteId && runalyzeExpiresAt == user.runalyzeExpiresAt && runalyzeUpload == user.runalyzeUpload &&
                    ftp == user.ftp;
    }

    /**
     * Hashes only fields that equals also compares (the Runalyze and auto-export fields are left
     * out), so equal users still get equal hashes. The picture is added separately with
     * Arrays.hashCode, because Objects.hash would hash the byte array by identity.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(uid, name, birthday, height, weight, sex, garminUserName, garminUserPassword, garminUpload, googleFitEmail, googleFitUpload, stravaAthleteId, stravaAthleteName, stravaAccessToken, stravaRefreshToken, stravaExpiresAt, stravaUpload, trainingpeaksAthleteId, trainingpeaksAthleteName, trainingpeaksAccessToken, trainingpeaksRefreshToken, trainingpeaksExpiresAt, trainingpeaksUpload, ftp);
        result = 31 * result + Arrays.hashCode(picture);
        return result;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocalDateTime getBirthday() {
        return birthday;
    }

    /**
     * Counts calendar years only by subtracting the birth year from the current year, so months
     * and days are ignored: a birth year of 1980 and a current year of 1990 give 10 whatever the
     * months. A null birthday throws NullPointerException.
     */
    public int getAgeInYear(){
        LocalDateTime curr = new LocalDateTime();
        return curr.getYear() - birthday.getYear();
    }

    public void setBirthday(LocalDateTime birthday) {
        this.birthday = birthday;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Returns "" when the field is null or empty without calling AESCrypt, and also when
     * decryption throws GeneralSecurityException, which is only logged; callers therefore get the
     * same "" for a missing value and a failed decryption.
     */
    public String getGarminUserNameAsDecrypt(){
        String ret = "";
        try {
            if (garminUserName != null && !garminUserName.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), garminUserName);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;
    }

    /**
     * The field is cleared first, so if encryption throws, the old ciphertext is not kept and the
     * field ends up as ""; any Exception is caught and logged.
     */
    public void setGarminUserNameAndEncrypt(String name){
        garminUserName = "";
        try {
            garminUserName = AESCrypt.encrypt(AESCrypt.getSecretKey(), name);
        }
        catch(Exception e){
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Returns the stored form, which is ciphertext when the value was set through
     * setGarminUserNameAndEncrypt.
     */
    public String getGarminUserName() {
        return garminUserName;
    }

    /**
     * Stores the value unchanged; getGarminUserNameAsDecrypt expects it to be ciphertext made by
     * AESCrypt with the same secret key.
     */
    public void setGarminUserName(String garminUserName) {
        this.garminUserName = garminUserName;
    }

    /**
     * Same pattern as the user name: "" for a null or empty field or for a
     * GeneralSecurityException during decryption.
     */
    public String getGarminUserPasswordAsDecrypt(){
        String ret = "";
        try {
            if (garminUserPassword != null && !garminUserPassword.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), garminUserPassword);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;

    }

    /**
     * Unlike the other encrypting setters, this one catches only GeneralSecurityException, so any
     * other exception from AESCrypt propagates after the field has already been set to "".
     */
    public void setGarminUserPasswordAndEncrypt(String password){
        garminUserPassword = "";
        try {
            garminUserPassword = AESCrypt.encrypt(AESCrypt.getSecretKey(), password);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
    }

    public String getGarminUserPassword() {
        return garminUserPassword;
    }

    public void setGarminUserPassword(String garminUserPassword) {
        this.garminUserPassword = garminUserPassword;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this user and its
     * equals and hashCode results.
     */
    public byte[] getPicture() {
        return picture;
    }

    /**
     * Keeps the caller's array by reference and does not copy it; null is accepted, and
     * Arrays.equals and Arrays.hashCode handle it.
     */
    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    /**
     * Decrypts googleFitEmail; null, empty or undecryptable values all yield "".
     */
    public String getGoogleEmailAsDecrypt(){
        String ret = "";
        try {
            if (googleFitEmail != null && !googleFitEmail.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), googleFitEmail);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;
    }

    /**
     * Clears googleFitEmail before encrypting, so a failure leaves "" rather than the previous
     * ciphertext.
     */
    public void setGoogleEmailAndEncrypt(String name){
        googleFitEmail = "";
        try {
            googleFitEmail = AESCrypt.encrypt(AESCrypt.getSecretKey(), name);
        }
        catch(Exception e){
            MyLog.error(e.getMessage());
        }
    }

    public String getGoogleFitEmail() {
        return googleFitEmail;
    }

    /**
     * Stores the value as given; the decrypt getter treats it as ciphertext.
     */
    public void setGoogleFitEmail(String googleFitEmail) {
        this.googleFitEmail = googleFitEmail;
    }

    public int getStravaAthleteId() {
        return stravaAthleteId;
    }

    public void setStravaAthleteId(int StravaAthleteId) {
        this.stravaAthleteId = StravaAthleteId;
    }

    public String getStravaAthleteName() {
        return stravaAthleteName;
    }

    public void setStravaAthleteName(String stravaAthleteName) {
        this.stravaAthleteName = stravaAthleteName;
    }

    /**
     * Decrypts the stored Strava access token; "" when nothing is stored or decryption fails with
     * GeneralSecurityException.
     */
    public String getStravaAccessTokenAsDecrypt(){
        String ret = "";
        try {
            if (stravaAccessToken != null && !stravaAccessToken.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), stravaAccessToken);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;
    }

    /**
     * Resets the token to "" before encrypting, so a failed encryption never leaves an older token
     * in place.
     */
    public void setStravaAccessTokenAndEncrypt(String accessToken){
        stravaAccessToken = "";
        try {
            stravaAccessToken = AESCrypt.encrypt(AESCrypt.getSecretKey(), accessToken);
        }
        catch(Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    public String getStravaAccessToken() {
        return stravaAccessToken;
    }

    public void setStravaAccessToken(String stravaAccessToken) {
        this.stravaAccessToken = stravaAccessToken;
    }

    /**
     * Same decrypt pattern for the Strava refresh token, with "" as the result for every failure
     * or absent value.
     */
    public String getStravaRefreshTokenAsDecrypt(){
        String ret = "";
        try {
            if (stravaRefreshToken != null && !stravaRefreshToken.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), stravaRefreshToken);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;

    }

    /**
     * Clears, then encrypts, the Strava refresh token; any Exception is logged and leaves "".
     */
    public void setStravaRefreshTokenAndEncrypt(String refreshToken){
        stravaRefreshToken = "";
        try {
            stravaRefreshToken = AESCrypt.encrypt(AESCrypt.getSecretKey(), refreshToken);
        }
        catch(Exception e){
            MyLog.error(e.getMessage());
        }
    }

    public String getStravaRefreshToken() {
        return stravaRefreshToken;
    }

    public void setStravaRefreshToken(String StravaRefreshToken) {
        this.stravaRefreshToken = StravaRefreshToken;
    }

    /**
     * Returned as stored; nothing in this class interprets or checks it against the clock.
     */
    public int getStravaExpiresAt() {
        return stravaExpiresAt;
    }

    public void setStravaExpiresAt(int stravaExpiresAt) {
        this.stravaExpiresAt = stravaExpiresAt;
    }


    public int getTrainingPeaksAthleteId() {
        return trainingpeaksAthleteId;
    }

    public void setTrainingPeaksAthleteId(int trainingpeaksAthleteId) {
        this.trainingpeaksAthleteId = trainingpeaksAthleteId;
    }

    public String getTrainingPeaksAthleteName() {
        return trainingpeaksAthleteName;
    }

    public void setTrainingPeaksAthleteName(String trainingpeaksAthleteName) {
        this.trainingpeaksAthleteName = trainingpeaksAthleteName;
    }

    /**
     * Decrypts the TrainingPeaks access token, returning "" for null, empty or undecryptable
     * values.
     */
    public String getTrainingPeaksAccessTokenAsDecrypt(){
        String ret = "";
        try {
            if (trainingpeaksAccessToken != null && !trainingpeaksAccessToken.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), trainingpeaksAccessToken);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;
    }

    /**
     * Clears the TrainingPeaks access token first so that a failed encryption ends with "".
     */
    public void setTrainingPeaksAccessTokenAndEncrypt(String accessToken){
        trainingpeaksAccessToken = "";
        try {
            trainingpeaksAccessToken = AESCrypt.encrypt(AESCrypt.getSecretKey(), accessToken);
        }
        catch(Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    public String getTrainingPeaksAccessToken() {
        return trainingpeaksAccessToken;
    }

    public void setTrainingPeaksAccessToken(String trainingpeaksAccessToken) {
        this.trainingpeaksAccessToken = trainingpeaksAccessToken;
    }

    /**
     * Decrypts the TrainingPeaks refresh token with the same empty-string fallback.
     */
    public String getTrainingPeaksRefreshTokenAsDecrypt(){
        String ret = "";
        try {
            if (trainingpeaksRefreshToken != null && !trainingpeaksRefreshToken.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), trainingpeaksRefreshToken);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;

    }

    /**
     * Clears, then encrypts, the TrainingPeaks refresh token, logging any Exception.
     */
    public void setTrainingPeaksRefreshTokenAndEncrypt(String refreshToken){
        trainingpeaksRefreshToken = "";
        try {
            trainingpeaksRefreshToken = AESCrypt.encrypt(AESCrypt.getSecretKey(), refreshToken);
        }
        catch(Exception e){
            MyLog.error(e.getMessage());
        }
    }

    public String getTrainingPeaksRefreshToken() {
        return trainingpeaksRefreshToken;
    }

    public void setTrainingPeaksRefreshToken(String trainingpeaksRefreshToken) {
        this.trainingpeaksRefreshToken = trainingpeaksRefreshToken;
    }

    public int getTrainingPeaksExpiresAt() {
        return trainingpeaksExpiresAt;
    }

    public void setTrainingPeaksExpiresAt(int trainingpeaksExpiresAt) {
        this.trainingpeaksExpiresAt = trainingpeaksExpiresAt;
    }

    public int getRunalyzeAthleteId() {
        return runalyzeAthleteId;
    }

    public void setRunalyzeAthleteId(int runalyzeAthleteId) {
        this.runalyzeAthleteId = runalyzeAthleteId;
    }

    public String getRunalyzeAthleteName() {
        return runalyzeAthleteName;
    }

    public void setRunalyzeAthleteName(String runalyzeAthleteName) {
        this.runalyzeAthleteName = runalyzeAthleteName;
    }

    /**
     * For a user made with the no-argument constructor the field is null, and the null check makes
     * this return "" without calling AESCrypt.
     */
    public String getRunalyzeAccessTokenAsDecrypt(){
        String ret = "";
        try {
            if (runalyzeAccessToken != null && !runalyzeAccessToken.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), runalyzeAccessToken);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;
    }

    /**
     * Clears the Runalyze access token before encrypting, so the field is "" rather than null
     * after a failure.
     */
    public void setRunalyzeAccessTokenAndEncrypt(String accessToken){
        runalyzeAccessToken = "";
        try {
            runalyzeAccessToken = AESCrypt.encrypt(AESCrypt.getSecretKey(), accessToken);
        }
        catch(Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    public String getRunalyzeAccessToken() {
        return runalyzeAccessToken;
    }

    public void setRunalyzeAccessToken(String runalyzeAccessToken) {
        this.runalyzeAccessToken = runalyzeAccessToken;
    }

    /**
     * Decrypts the Runalyze refresh token; null, which is the default after the no-argument
     * constructor, yields "".
     */
    public String getRunalyzeRefreshTokenAsDecrypt(){
        String ret = "";
        try {
            if (runalyzeRefreshToken != null && !runalyzeRefreshToken.isEmpty())
                ret = AESCrypt.decrypt(AESCrypt.getSecretKey(), runalyzeRefreshToken);
        }
        catch(GeneralSecurityException e){
            MyLog.error(e.getMessage());
        }
        return ret;

    }

    /**
     * Clears, then encrypts, the Runalyze refresh token; any Exception is logged and leaves "".
     */
    public void setRunalyzeRefreshTokenAndEncrypt(String refreshToken){
        runalyzeRefreshToken = "";
        try {
            runalyzeRefreshToken = AESCrypt.encrypt(AESCrypt.getSecretKey(), refreshToken);
        }
        catch(Exception e){
            MyLog.error(e.getMessage());
        }
    }

    public String getRunalyzeRefreshToken() {
        return runalyzeRefreshToken;
    }

    public void setRunalyzeRefreshToken(String runalyzeRefreshToken) {
        this.runalyzeRefreshToken = runalyzeRefreshToken;
    }

    public int getRunalyzeExpiresAt() {
        return runalyzeExpiresAt;
    }

    /**
     * Stored as given; like the other expiry values it is compared in equals but nothing here
     * checks it.
     */
    public void setRunalyzeExpiresAt(int runalyzeExpiresAt) {
        this.runalyzeExpiresAt = runalyzeExpiresAt;
    }


    public boolean isGarminUpload() {
        return garminUpload;
    }

    public void setGarminUpload(boolean garminUpload) {
        this.garminUpload = garminUpload;
    }

    public boolean isGoogleFitUpload() {
        return googleFitUpload;
    }

    public void setGoogleFitUpload(boolean googleFitUpload) {
        this.googleFitUpload = googleFitUpload;
    }

    public boolean isStravaUpload() {
        return stravaUpload;
    }

    public void setStravaUpload(boolean stravaUpload) {
        this.stravaUpload = stravaUpload;
    }

    public boolean isTrainingPeaksUpload() {
        return trainingpeaksUpload;
    }

    public void setTrainingPeaksUpload(boolean trainingpeaksUpload) {
        this.trainingpeaksUpload = trainingpeaksUpload;
    }

    /**
     * false by default, because the no-argument constructor does not assign the Runalyze fields.
     */
    public boolean isRunalyzeUpload() {
        return runalyzeUpload;
    }

    public void setRunalyzeUpload(boolean runalyzeUpload) {
        this.runalyzeUpload = runalyzeUpload;
    }

    /**
     * The auto-export flags keep their Java default of false in a new user, because only the copy
     * constructor assigns them.
     */
    public boolean isAutoExportCSV() {
        return autoExportCSV;
    }

    public void setAutoExportCSV(boolean autoExportCSV) {
        this.autoExportCSV = autoExportCSV;
    }

    public boolean isAutoExportTCX() {
        return autoExportTCX;
    }

    public void setAutoExportTCX(boolean autoExportTCX) {
        this.autoExportTCX = autoExportTCX;
    }

    public boolean isAutoExportFIT() {
        return autoExportFIT;
    }

    public void setAutoExportFIT(boolean autoExportFIT) {
        this.autoExportFIT = autoExportFIT;
    }

    public float getFtp() {
        return ftp;
    }

    public void setFtp(float ftp) {
        this.ftp = ftp;
    }

    /**
     * Height is an int while weight and ftp are floats, so equals compares height with == and
     * weight with Float.compare.
     */
    private String name;
    private int height;
    private float weight;
    private int sex;
    
    private LocalDateTime birthday;
    /**
     * Compared with == in equals and starts at -1L in a new user.
     */
    private long uid;
    // Credentials and tokens are stored AES-encrypted
    private String garminUserName;
    private String garminUserPassword;
    private boolean garminUpload;
    private String googleFitEmail;
    private boolean googleFitUpload;
    private String stravaAccessToken;
    private String stravaRefreshToken;
    /**
     * Held as an int and copied, compared and hashed like the other Strava fields.
     */
    private int stravaExpiresAt;
    private int stravaAthleteId;
    private String stravaAthleteName;
    private boolean stravaUpload;

    private String trainingpeaksAccessToken;
    private String trainingpeaksRefreshToken;
    private int trainingpeaksExpiresAt;
    private int trainingpeaksAthleteId;
    private String trainingpeaksAthleteName;
    private boolean trainingpeaksUpload;

    /**
     * The Runalyze fields are copied and compared in equals but are not reset by the no-argument
     * constructor, not printed by toString and not hashed.
     */
    private String runalyzeAccessToken;
    private String runalyzeRefreshToken;
    private int runalyzeExpiresAt;
    private int runalyzeAthleteId;
    private String runalyzeAthleteName;
    private boolean runalyzeUpload;


    /**
     * Stays null unless set through setPicture or copied from another user.
     */
    private byte[] picture;
    
    /**
     * equals compares these flags through Objects.equals on boxed values, but hashCode does not
     * include them.
     */
    private boolean autoExportCSV;
    private boolean autoExportTCX;
    private boolean autoExportFIT;
    /**
     * Starts at 100 in a new user; included in toString, equals and hashCode.
     */
    private float ftp;    
}
