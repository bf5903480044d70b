/*
 * Holds the site address, the API paths appended to it, and the request codes for camera, crop,
 * photo, scan and image-picker results.
 */
package ralnelia.com.ralnelia.utils;

/**
 * Const:APP常用常量.
 */
public class Const {

    /**
     * START_URL and BASE_URL are built from this value when the class loads, so reassigning
     * SITE_URL later leaves them unchanged.
     */
    public static String SITE_URL = "http://app.shopsite.example/"; // 站点地址
    // 启动页链接
    public static String START_URL = SITE_URL + "Index/startPage?d=1"; // 启动页链接
    // 接口访问地址
    public static String BASE_URL = SITE_URL + "api"; // 基础接口地址
    //访问结果url
    public static final String BUY_RESULT_URL = "/Order/checkOrderPayStatus";
    //购买接口url:
    public static final String BUY_URL = "/User/buy";
    //    微信支付获取支付信息
    public static final String GET_CODE = "/Pay/getCode";
    public static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";//temp file
    /**
     * The request codes run from 0x1111 to 0x1116, each distinct, so a result handler can tell
     * which request returned.
     */
    public static final int REQUEST_CODE_CAPTURE_CAMEIA = 0x1111;
    public static final int CROP_PHOTO = 0x1112;
    public static final int SET_PHOTO = 0x1113;
    public static final int SCAN_RQCODE = 0x1114;
    public static final int REQUEST_CODE_PICK_IMAGE = 0x1115;// 本地相册
    public static final int REQUEST_CODE_CAPTURE_CAMERA = 0x1116;// 拍照
}
