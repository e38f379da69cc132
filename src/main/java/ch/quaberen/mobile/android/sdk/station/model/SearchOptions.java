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
     * @param searchText Search Term.
     */
    public SearchOptions(String searchText) {
        // A maxResults of 0 means no limit; StationService only truncates when it is above 0, so
        // negative values also mean no limit.
        this.searchText = searchText;
        this.orderByDistance = false;
        this.maxResults = 0;
    }

    /**
     * Constructor with all fields.
     *
     * @param searchText      Search Term.
     * @param orderByDistance Order by Distance.
     * @param maxResults      Maximum number of Items returned.
     */
    public SearchOptions(String searchText, boolean orderByDistance, int maxResults) {
        this.searchText = searchText;
        this.orderByDistance = orderByDistance;
        this.maxResults = maxResults;
    }

    /**
     * Same as the full constructor with maxResults 0, so results are unlimited.
     */
    public SearchOptions(String searchText, boolean orderByDistance) {
        this.searchText = searchText;
        this.orderByDistance = orderByDistance;
        this.maxResults = 0;
    }
}
