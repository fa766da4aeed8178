/*
 * Maps a tab label and a screen label to a state number from 0 to 9. The number is kept in static
 * fields, so a pair that matches no case returns the last matched state, or 0 before any match. A
 * null argument throws.
 */
package ru.belmelia.belmelia.service;

public class SwitchActivityManager {
	private static int curState;
	private static int tempState;
	
	public static int getCurrentTabActivityState (String curTab, String curActivity) {
		
		if(curTab.equals("Лучшее")) {
			if(curActivity.equals("Список-Сетка")) {
				tempState = 0;
			}
			if(curActivity.equals("Видео-Интерфейс")) {
				tempState = 1;
			}			
		}
		
		if(curTab.equals("Программы")) {
			if(curActivity.equals("Список-Программы")) {
				tempState = 2;
			}
			if(curActivity.equals("Список-Лист")) {
				tempState = 3;
			}
			if(curActivity.equals("Видео-Интерфейс")) {
				tempState = 4;
			}			
		}
		
		if(curTab.equals("Тематика")) {
			if(curActivity.equals("Список-Тематика")) {
				tempState = 5;
			}
			if(curActivity.equals("Список-Сетка")) {
				tempState = 6;
			}
			if(curActivity.equals("Видео-Интерфейс")) {
				tempState = 7;
			}			
		}
		
		if(curTab.equals("Избранное")) {
			if(curActivity.equals("Список-Сетка")) {
				tempState = 8;
			}
			if(curActivity.equals("Видео-Интерфейс")) {
				tempState = 9;
			}			
		}
		
		// Every branch writes tempState, so curState always equals it after this line.
		curState = tempState;
		
		return curState;
	}
}
