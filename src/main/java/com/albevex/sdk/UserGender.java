/*
 * Two gender values for a user, MALE and FEMALE.
 */
package com.albevex.sdk;

public enum UserGender {
    MALE,
    FEMALE
}
