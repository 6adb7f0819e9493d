/*
 * Declares an empty type with no fields or methods.
 */
package com.zalrizo.personalmobileradio.views;

public class ChannelList 
{
}
