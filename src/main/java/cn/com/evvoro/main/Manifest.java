package cn.com.evvoro.main;

public final class Manifest { 
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "cn.com.evvoro.main.permission.MIPUSH_RECEIVE";
    }
}
