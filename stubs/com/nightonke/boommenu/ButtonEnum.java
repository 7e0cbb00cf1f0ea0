// Stand-in for the BoomMenu library, which is not served: the kinds of boom button; only Ham changes how the menu button is drawn here.
package com.nightonke.boommenu;

public enum ButtonEnum {
    SimpleCircle,
    TextInsideCircle,
    TextOutsideCircle,
    Ham,
    Unknown
}
