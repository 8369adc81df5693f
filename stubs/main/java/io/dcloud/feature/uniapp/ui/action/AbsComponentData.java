package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for the uni-app runtime's component description from the page (the host). */
public abstract class AbsComponentData {
}
