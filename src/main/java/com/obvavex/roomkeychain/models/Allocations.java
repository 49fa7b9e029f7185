/*
 * Plain data holder for an allocations response: an operation, a verbose text, a success code that
 * counts only when it equals 1, and areas with address, time range, room, reservation and hotel
 * fields.
 */
package com.obvavex.roomkeychain.models;

public class Allocations {

    public String operation;
    public String verbose;

    public Area[] areas;

    public int success;

    public boolean isSuccess() {
        return success == 1;
    }

    public static class Area {
        public String address;
        public String from;
        public String to;
        public String roomid;
        public String description;
        public String reservationId;
        public String reservationid;
        public String hoteldescription;
        public String hotelcode;
    }

}
