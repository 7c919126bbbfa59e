package com.velsavan.tracking;

/**
 * String keys for tracking providers, events and event parameters. Changing a value changes the
 * key used wherever it is read, so existing data under the old name no longer matches.
 */
public class TKConstants {

    public static final String VERSION = "0.1.0";

    public static final String LOG_TAG = "tortanix";//default tortanix

    public static final String TK_CONFIG_TAG = "zenjoy-tracking-3.0";
    //storage
    public static final String ZENTRACKING_PREF = "ztk_pref";

    /**
     * Provider ids are case-sensitive, so sdkHTTP and clientHTTP must be written exactly as here.
     */
    public static final String ZENTRACKING_PROVIDER_SDK_HTTP = "sdkHTTP";
    public static final String ZENTRACKING_PROVIDER_ADJUST = "adjust";
    public static final String ZENTRACKING_PROVIDER_FIREBASE = "firebase";
    public static final String ZENTRACKING_PROVIDER_FACEBOOK = "facebook";
    public static final String ZENTRACKING_PROVIDER_GRPC = "grpc";
    public static final String ZENTRACKING_PROVIDER_CLIENTHTTP = "clientHTTP";
    //INTERNAL EVENT
    public static final String ZENTRACKING_EVENT_STANDARD_AD_IMPRESSION = "ztk_ad_impression";
    public static final String ZENTRACKING_EVENT_STANDARD_AD_CLICK = "ztk_ad_click";


    //EVENT
    //complete_registration: a user has completed registration
    public static final String ZENTRACKING_EVENT_STANDARD_COMPLETE_REGISTRATION = "complete_registration";
    //level_achieved: a user gets to a certain level
    public static final String ZENTRACKING_EVENT_STANDARD_LEVEL_ACHIEVED = "level_achieved";
    //purchase: a user makes a purchase
    public static final String ZENTRACKING_EVENT_STANDARD_PURCHASE = "purchase";
    //unlock_achievement: a user unlocks an achievement
    public static final String ZENTRACKING_EVENT_STANDARD_UNLOCK_ACHIEVEMENT = "unlock_achievement";
    //tutorial_begin: a user has begun the tutorial
    public static final String ZENTRACKING_EVENT_STANDARD_TUTORIAL_BEGIN = "tutorial_begin";
    //tutorial_complete: a user has completed the tutorial
    public static final String ZENTRACKING_EVENT_STANDARD_TUTORIAL_COMPLETE = "tutorial_complete";


    //PARAM
    //complete_registration()
    public static final String ZENTRACKING_EVENT_STANDARD_PARAM_REGISTRATION_METHOD = "registrationMethod";
    public static final String ZENTRACKING_EVENT_STANDARD_PARAM_LEVEL = "level";
    //purchase()
    public static final String ZENTRACKING_EVENT_STANDARD_PARAM_CURRENCY= "currency";
    public static final String ZENTRACKING_EVENT_STANDARD_PARAM_REVENUE= "revenue";
    //unlock_achievement()
    public static final String ZENTRACKING_EVENT_STANDARD_PARAM_ACHIEVEMENTID= "achievementId";
    //ad_impression
    public static final String ZENTRACKING_EVENT_STANDARD_PARAM_ADTYPE = "adType";

    public static final String ZENTRACKING_EVENT_STANDARD_PARAM_CONTENTID = "contentId";
}
