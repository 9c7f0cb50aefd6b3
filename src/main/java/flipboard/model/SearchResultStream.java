package flipboard.model;

import java.util.List;

/** A search answer read in one piece: its result categories. */
public class SearchResultStream {
    public List<SearchResultCategory> stream;
}
