/*
 * Carries a classroom group update: a list of groups, each with an id, a name, a code and the ids
 * of its member users. None of the lists is initialised here, so each stays null unless the
 * message supplied it, and callers must check before iterating.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 课堂分组变化
 */
public class GroupDate {
    private List<LessonGroupsBean> lessonGroups;

    public List<LessonGroupsBean> getLessonGroups() {
        return lessonGroups;
    }

    public static class LessonGroupsBean {
        private String id;
        private String name;
        private String code;
        private List<UserListBean> userList;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public List<UserListBean> getUserList() {
            return userList;
        }

        public static class UserListBean {
            private String id;

            public String getId() {
                return id;
            }
        }
    }
}
