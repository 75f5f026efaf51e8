package com.dalnerel.interinsuranceDev;

/** SKELETON: to be written (issue 7). */
public class Player {
}
