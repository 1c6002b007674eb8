/**
 * Bare record of one location alert's fields, with no behaviour of its own.
 */
public class AlertData {
        int LocationId;
        String LocationName;
        double Mylatitude,Mylongitude;
        double DIST_IN_METER;
        boolean IsON;
        String Status;
}
