package com.google.android.gms.maps;

public final class R {
  private R() {
  }

  public static final class attr {
    public static final int ambientEnabled = 2130968626;

    public static final int cameraBearing = 2130968703;

    public static final int cameraMaxZoomPreference = 2130968704;

    public static final int cameraMinZoomPreference = 2130968705;

    public static final int cameraTargetLat = 2130968706;

    public static final int cameraTargetLng = 2130968707;

    public static final int cameraTilt = 2130968708;

    public static final int cameraZoom = 2130968709;

    public static final int latLngBoundsNorthEastLatitude = 2130969067;

    public static final int latLngBoundsNorthEastLongitude = 2130969068;

    public static final int latLngBoundsSouthWestLatitude = 2130969069;

    public static final int latLngBoundsSouthWestLongitude = 2130969070;

    public static final int liteMode = 2130969164;

    public static final int mapType = 2130969167;

    public static final int uiCompass = 2130969544;

    public static final int uiMapToolbar = 2130969545;

    public static final int uiRotateGestures = 2130969546;

    public static final int uiScrollGestures = 2130969547;

    public static final int uiScrollGesturesDuringRotateOrZoom = 2130969548;

    public static final int uiTiltGestures = 2130969549;

    public static final int uiZoomControls = 2130969550;

    public static final int uiZoomGestures = 2130969551;

    public static final int useViewLifecycle = 2130969557;

    public static final int zOrderOnTop = 2130969583;

    private attr() {
    }
  }

  public static final class id {
    public static final int hybrid = 2131296512;

    public static final int none = 2131296620;

    public static final int normal = 2131296621;

    public static final int satellite = 2131296667;

    public static final int terrain = 2131296744;

    private id() {
    }
  }

  public static final class styleable {
    public static final int MapAttrs_ambientEnabled = 0;

    public static final int MapAttrs_cameraBearing = 1;

    public static final int MapAttrs_cameraMaxZoomPreference = 2;

    public static final int MapAttrs_cameraMinZoomPreference = 3;

    public static final int MapAttrs_cameraTargetLat = 4;

    public static final int MapAttrs_cameraTargetLng = 5;

    public static final int MapAttrs_cameraTilt = 6;

    public static final int MapAttrs_cameraZoom = 7;

    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;

    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;

    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;

    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;

    public static final int MapAttrs_liteMode = 12;

    public static final int MapAttrs_mapType = 13;

    public static final int MapAttrs_uiCompass = 14;

    public static final int MapAttrs_uiMapToolbar = 15;

    public static final int MapAttrs_uiRotateGestures = 16;

    public static final int MapAttrs_uiScrollGestures = 17;

    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;

    public static final int MapAttrs_uiTiltGestures = 19;

    public static final int MapAttrs_uiZoomControls = 20;

    public static final int MapAttrs_uiZoomGestures = 21;

    public static final int MapAttrs_useViewLifecycle = 22;

    public static final int MapAttrs_zOrderOnTop = 23;

    public static final int[] MapAttrs = new int[]{
      2130968626,
      2130968703,
      2130968704,
      2130968705,
      2130968706,
      2130968707,
      2130968708,
      2130968709,
      2130969067,
      2130969068,
      2130969069,
      2130969070,
      2130969164,
      2130969167,
      2130969544,
      2130969545,
      2130969546,
      2130969547,
      2130969548,
      2130969549,
      2130969550,
      2130969551,
      2130969557,
      2130969583
    };

    private styleable() {
    }
  }
}
