package com.eldavex.boot.rabbit.constants;

import com.eldavex.boot.common.constants.Constants;

/**
 * Exchange and queue names used by the SMS sender and listeners. They must equal the names
 * declared on the broker.
 */
public class XplatMqConstants extends Constants {

    public static final String SMS_EXCHANGE = "xplat_sms_exchange";
    public static final String SMS_QUEUE_1 = "xplat_sms_1";
    public static final String SMS_QUEUE_2 = "xplat_sms_2";



    //实现Exchnage类型效验功能
    public static class ExchangeType {

        public static final String DIRECT = "direct";
        public static final String TOPIC = "topic";
        public static final String Fanout = "fanout";
        public static final String Headers = "headers";


        /**
         * A null type returns false, because equalsIgnoreCase(null) is false.
         */
        public static boolean checkValid(String type) {
            if (DIRECT.equalsIgnoreCase(type)
                    || TOPIC.equalsIgnoreCase(type)
                    || Fanout.equalsIgnoreCase(type)
                    || Headers.equalsIgnoreCase(type)) {
                return true;
            } else {
                return false;
            }
        }

    }

}
