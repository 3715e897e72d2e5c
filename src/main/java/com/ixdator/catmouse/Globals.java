/*
 * Static state shared by the activities: Start fills it from preferences, Settings changes and
 * saves the options, and Game may switch AUDIO off.
 */
package com.ixdator.catmouse;

/**
 * Variables used between activities
 */

public class Globals {
	
	/**
	 * MAXSTATE is one past the last level, used for wrapping.
	 */
	public static final int DIFFICULTY_EASY = 0, DIFFICULTY_HARDCORE = 1, DIFFICULTY_XTREME = 2, DIFFICULTY_MAXSTATE = DIFFICULTY_XTREME+1;
	public static boolean COLORED_BACKGROUND, AUDIO;
	public static int DIFFICULTY;
	public static float HIGH_SCORE;
	public static float LIFETIME_DISTANCE;
	public static int LIFETIME_OBSTACLES, SCORE_ACHIEVEMENTS_BACKUP, DISTANCE_ACHIEVEMENTS_BACKUP, OBSTACLE_ACHIEVEMENTS_BACKUP;
	public static boolean FIRST_OBSTACLE_ACHIEVEMENT_BACKUP, FLYING_OBSTACLE_ACHIEVEMENT_BACKUP;
	public static double DIAGONAL_INCHES;
}
