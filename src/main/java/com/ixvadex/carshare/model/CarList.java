/*
 * Holds a JSON array of cars and hands out Car wrappers by index, building a new Car over the
 * stored element on each call.
 */
package com.ixvadex.carshare.model;

import org.json.JSONArray;

public class CarList {
    
    JSONArray mJSON;
    
    public CarList() {
        super();
    }
    
    public CarList(JSONArray cars) {
        this.mJSON = cars;
    }
    
    public int length() {
        return mJSON != null? mJSON.length(): 0;
    }
    
    public Car getCarAt(int i) {
        if (i >= length()) {
            throw new IndexOutOfBoundsException();
        }
        return new Car(mJSON.optJSONObject(i));
    }

}
