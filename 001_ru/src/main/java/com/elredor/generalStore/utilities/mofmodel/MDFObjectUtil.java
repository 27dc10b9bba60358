package com.elredor.generalStore.utilities.mofmodel;

public class MDFObjectUtil {
}
