package com.eldavex.boot.common.constants;

/**
 * Base class of the constant holders of the com.eldavex.boot modules. It holds no member of its
 * own.
 */
public class Constants {

}
