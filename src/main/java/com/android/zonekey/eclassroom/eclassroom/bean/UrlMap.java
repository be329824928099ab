package com.android.zonekey.eclassroom.eclassroom.bean;

public class UrlMap {

    /**
     * Assigned only by setUrl; setUserHeadUrl reads it.
     */
    public String domain;


    public String userheadurl;

    /**
     * Builds userheadurl from the stored host without its port. It throws NullPointerException if
     * setUrl has not run, since domain is still null then.
     */
    public void setUserHeadUrl(String headurl) {
        String ip = domain.split(":")[0];
        ip = "http://" + ip;
        userheadurl = ip + headurl;
    }

    /**
     * Set only by setLoginUrl, not by setUrl.
     */
    public String loginurl;
    public String liveListUrl;
    public String videoListUrl;
    public String videoStreamUrl;
    public String collegeStatusUrl;
    public String addCollegeUrl;
    public String shareUrl_New;
    public String sharesourceurl;
    public String introduceUrl;
    public String commentUrl_New;
    public String commentScoreUrl;
    public String addCommentUrl_New;
    public String markUrl;
    public String markContentUrl;
    public String saveMarkUrl;
    public String tabUrl;
    public String saveTabUrl;
    public String savePlayerPostion;
    public String shareRsourceUrl;
    public String shareCollegeUrl;
    public String shareSUrl;


    public String typeUrl;
    public String subjectUrl;
    public String schoolUrl;
    public String gradeUrl;
    public String addNoteUrl_New;
    public String editNoteUrl;
    public String noteUrl_New;


    /**
     * Set only by setIPUrl, not by setUrl.
     */
    public String ipurl;
    public String liveurl;
    public String videourl;
    public String modifyurl;
    public String schoolnameurl;
    public String favoriteurl;
    public String latestvideourl;
    public String collegeurl;
    public String teacherurl;
    public String streamurl;
    public String noteurl;
    public String deletenoteurl;
    public String commenturl;
    public String addnoteurl;
    public String addcommenturl;
    public String addfavoriteurl;
    public String deletefavoriteurl;
    public String playrecordurl;
    public String shareUrl;


    public String shareNoteUrl;
    public String shareAddNoteUrl;
    public String shareEditNoteUrl;
    public String shareDeleteNoteUrl;

    public String shareCommentUrl;
    public String shareAddCommentUrl;
    public String shareDeleteCommentUrl;


    public void setUrl(String domain) {

        this.domain = domain;

        liveListUrl = "http://" + domain + "/study/gateway/liveList";//视频列表
        videoListUrl = "http://" + domain + "/study/gateway/execList";
        videoStreamUrl = "http://" + domain + "/study/gateway/detail";//视频流
        collegeStatusUrl = "http://" + domain + "/study/gateway/collectionRecord";//收藏是否存在
        // Points at the same endpoint as addfavoriteurl, which is also built below.
        addCollegeUrl = "http://" + domain + "/study/mobile/gateway/collectSubject";//收藏\取消收藏接口

        shareUrl_New = "http://" + domain + "/ssdfx/course_detail.html";//分享地址
        sharesourceurl = "http://" + domain + "/study/gateway/shareResourcesList";//分享资源列表

        introduceUrl = "http://" + domain + "/study/gateway/selectCurriculumDetails";//简介
        commentUrl_New = "http://" + domain + "/study/gateway/getComment";//评论
        commentScoreUrl = "http://" + domain + "/study/gateway/selectCommentCount";//评论分数
        addCommentUrl_New = "http://" + domain + "/study/rest/curriculumDetails/addComment";//添加评论
        markUrl = "http://" + domain + "/study/gateway/selectReviewDetails";//点评
        markContentUrl = "http://" + domain + "/study/gateway/selectReviewOptiondetail";//点评class
        saveMarkUrl = "http://" + domain + "/study/rest/curriculumDetails/savetReviewDetails";
        tabUrl = "http://" + domain + "/study/gateway/selectRecordDetails";//侧边标签
        saveTabUrl = "http://" + domain + "/study/rest/curriculumDetails/savetRecordDetails";//保存侧边标签
        savePlayerPostion = "http://" + domain + "/study/mobile/gateway/updateVideoTime";//录播断点


        // These four URLs end with "?code=", so the caller appends the code value directly.
        gradeUrl = "http://" + domain + "/study/gateway/getGrade?code=";//年级
        subjectUrl = "http://" + domain + "/study/gateway/getSubject?code=";//课程课目
        typeUrl = "http://" + domain + "/study/gateway/getType?code=";//课程类型
        schoolUrl = "http://" + domain + "/study/gateway/getSchool?code=";//学校列表
        shareRsourceUrl = "http://" + domain + "/study/gateway/getSourceData";//分享资源
        shareCollegeUrl = "http://" + domain + "/study/gateway/collectShare";//分享收藏
        shareSUrl = "http://" + domain + "/ssdfx/share_detail.html";//分享成功

        noteUrl_New =  "http://" + domain + "/study/gateway/selectNoteByWhere";//笔记
        addNoteUrl_New =  "http://" + domain + "/study/rest/curriculumDetails/addNote";//添加笔记
        editNoteUrl = "http://" + domain + "/study/rest/curriculumDetails/updateNote";//编辑笔记
        deletenoteurl = "http://" + domain + "/study/rest/curriculumDetails/deleteNote";//删除笔记


        // Also ends with "?code=" and expects the code to be appended.
        schoolnameurl = "http://" + domain + "/study/gateway/unitList?code=";//单位列表
        liveurl = "http://" + domain + "/study/mobile/liveList";
        videourl = "http://" + domain + "/study/mobile/execList";
        favoriteurl = "http://" + domain + "/study/gateway/collectionsList";//我的收藏
        latestvideourl = "http://" + domain + "/study/mobile/latestPlay";
        // collegeurl and teacherurl get the same path.
        collegeurl = "http://" + domain + "/study/gateway/subject";
        teacherurl = "http://" + domain + "/study/gateway/subject";
        deletefavoriteurl = "http://" + domain + "/study/gateway/deleteCollectAll";//删除收藏
        streamurl = "http://" + domain + "/study/mobile/gateway/getPhoneourseDetail";//课程视频流
        noteurl = "http://" + domain + "/study/mobile/gateway/selectNoteByWhere";//课程笔记
        commenturl = "http://" + domain + "/study/mobile/gateway/getComment";//课程评论
        addnoteurl = "http://" + domain + "/study/mobile/gateway/addNote";//保存笔记
        addcommenturl = "http://" + domain + "/study/mobile/gateway/addComment";//保存评论
        modifyurl = "http://" + domain + "/study/user/modifyPassword";//修改密码
        addfavoriteurl = "http://" + domain + "/study/mobile/gateway/collectSubject";//收藏、取消收藏
        playrecordurl = "http://" + domain + "/study/mobile/playRecord";//播放记录
        shareUrl = "http://" + domain + "/study/mobile/gateway/getMobileCourseDetail";//分享


        shareNoteUrl = "http://" + domain + "/study/gateway/getNotes";
        shareAddNoteUrl = "http://" + domain + "/study/gateway/addNote";
        shareEditNoteUrl = "http://" + domain + "/study/gateway/editNote";
        shareDeleteNoteUrl = "http://" + domain + "/study/gateway/delNote";

        shareCommentUrl = "http://" + domain + "/study/gateway/getComments";
        shareAddCommentUrl = "http://" + domain + "/study/gateway/addComment";
        shareDeleteCommentUrl = "http://" + domain + "/study/gateway/delComment";

    }

    public void setIPUrl(String domain) {

        ipurl = "http://" + domain + "/study/gateway/unitCode?url=http://";//根据ip获取结构码

    }

    /**
     * Uses the given host and sets only loginurl, so login can be set up before setUrl runs.
     */
    public void setLoginUrl(String domain) {

        loginurl = "http://" + domain + "/study/mobile/gateway/appLogin";//登录接口
    }

}
