// Stand-in for the SwipeMenuListView library, which is not served: fills the menu shown beside a swiped row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
