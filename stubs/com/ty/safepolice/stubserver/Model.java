// Stand-in of the app's server for local runs and tests: the records it keeps in memory.
package com.ty.safepolice.stubserver;

import java.util.ArrayList;
import java.util.List;

class Model {
    static class User {
        String id, token = "", mobile, name, headUrl = "", age = "", gender = "", flagNews = "0", securityCode = "";
        String stature = "", weight = "", bloodType = "", allergyReaction = "", medicalHistory = "";
        String idNumber = "", idCardUrl = "", faceUrl = "", latitude = "", longitude = "", address = "";
        boolean newsPushStatus = true, realName;
        final List<Contact> contacts = new ArrayList<>();

        int score() {
            return (realName ? 25 : 0) + (securityCode.isEmpty() ? 0 : 25) + (contacts.isEmpty() ? 0 : 25) + (archives() ? 25 : 0);
        }

        boolean archives() {
            return !stature.isEmpty() && !weight.isEmpty();
        }
    }

    static class Contact {
        String id, name, mobile;
    }

    /** Read from articles.json. */
    static class Article {
        String id, type, title, description, imgUrl, pushDate, content;
        boolean stickType;
    }

    static class MediaFile {
        String fileType, fileUrl;
        int duration;

        MediaFile(String fileType, String fileUrl, int duration) {
            this.fileType = fileType;
            this.fileUrl = fileUrl;
            this.duration = duration;
        }
    }

    static class Help {
        String id, title, content, address, latitude, longitude, seekHelpScope, seekHelpDate, acceptDate = "";
        boolean acceptStatus;
        User owner, responder;
        List<MediaFile> files = new ArrayList<>();
    }

    /** guardian invited mobile; byGuard is the invitee once registered. */
    static class Relation {
        String id, mobile, seeOffDate = "";
        User guardian, byGuard;
        boolean inviteStatus, cloaking, newsFlag;
        int seeOff;
        final List<Recording> recordings = new ArrayList<>();

        User other(User me) {
            return guardian == me ? byGuard : guardian;
        }
    }

    static class Recording {
        String id, recordingName, address, firstDate, fileUrl, latitude, longitude;
        int duration;
    }

    static class Msg {
        String id, type, title, content = "", address = "", newsDate, headUrl = "", helpName = "", helpMobile = "";
        String recordingUrl = "", newsStatus = "1", businessId = "";
        int duration;
        boolean readStatus;
        User owner;
    }

    /** An alarm (call/police.json) or a report (report.json). */
    static class Case {
        String id, kind, date, address, content = "", label = "", reportSource = "", latitude, longitude;
        int duration;
        User user;
        List<MediaFile> files = new ArrayList<>();
    }
}
