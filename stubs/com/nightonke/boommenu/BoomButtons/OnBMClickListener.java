// Stand-in for the BoomMenu library's button click listener, which is not served: called with the 0-based index of the tapped menu entry.
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {

    void onBoomButtonClick(int index);
}
