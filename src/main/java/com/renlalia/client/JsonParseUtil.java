package com.renlalia.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class JsonParseUtil {

	/** Fills user from the server's userinfo object (userID, trideID, logNum). */
	public static void setUserInfo(String json, final User user) {
		new GsonBuilder().registerTypeAdapter(User.class, new InstanceCreator<User>() {
			@Override
			public User createInstance(Type type) {
				return user;
			}
		}).create().fromJson(json, User.class);
	}

	/** A JSON array of the server to a list of c. */
	public static <T> ArrayList<T> parse(String json, Class<T> c) {
		return new Gson().fromJson(json, TypeToken.getParameterized(ArrayList.class, c).getType());
	}
}
