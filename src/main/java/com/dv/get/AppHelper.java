package com.dv.get;

/** The helper under its second name: every member is inherited from AppUtils, so nothing may be declared here. */
public class AppHelper extends AppUtils {}
