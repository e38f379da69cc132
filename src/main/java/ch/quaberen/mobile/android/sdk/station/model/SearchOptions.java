package ch.quaberen.mobile.android.sdk.station.model;

/**
 * 'Search' parameters.
 */
public class SearchOptions {
    /**
     * Search Term.
     */
    public String searchText;

    /**
     * Indicates if the Station's should be ordered by Distance.
     */
    public boolean orderByDistance;

    /**
     * Limits the maximum size of the returned List.
     */
    public int maxResults;

    /**
     * Constructor with only mandatory fields.
     *
     * @param st Search Term.
     */
    public SearchOptions(String st) {
        // A maxResults of 0 means no limit; StationService only truncates when it is above 0, so
        // negative values also mean no limit.
        this.searchText = st;
        this.orderByDistance = false;
        this.maxResults = 0;
    }

    /**
     * Constructor with all fields.
     *
     * @param st      Search Term.
     * @param obd     Order by Distance.
     * @param mResult Maximum number of Items returned.
     */
    public SearchOptions(String st, boolean obd, int mResult) {
        this.searchText = st;
        this.orderByDistance = obd;
        this.maxResults = mResult;
    }

    /**
     * Same as the full constructor with maxResults 0, so results are unlimited.
     */
    public SearchOptions(String st, boolean obd) {
        this.searchText = st;
        this.orderByDistance = obd;
        this.maxResults = 0;
    }
}
