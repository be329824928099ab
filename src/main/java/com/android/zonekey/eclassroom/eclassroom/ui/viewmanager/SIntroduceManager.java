/*
 * Builds the detail panel for one resource. The constructor inflates manager_sintroduce, and
 * getContent hands that view to the caller. setParams must come before initView, which finds seven
 * text views and fills each with a fixed label plus one Introduce field.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.zonekey.eclassroom.eclassroom.R;
import com.android.zonekey.eclassroom.eclassroom.bean.Introduce;

public class SIntroduceManager {

    private Context context;
    private View contentView;
    private TextView tv_name, tv_author, tv_school, tv_subject, tv_type, tv_grade, tv_descripe;
    private Introduce introduce;

    public SIntroduceManager(Context context) {
        this.context = context;
        // Inflated without a parent; the view appears on screen only once whoever calls getContent
        // adds it somewhere.
        contentView = View.inflate(context, R.layout.manager_sintroduce, null);
    }

    /**
     * @return 内容视图
     */
    public View getContent() {
        return contentView;
    }

    /**
     * @param introduce 传入的介绍对象
     */
    public void setParams(Introduce introduce) {
        this.introduce = introduce;
    }
    /*
    初始化控件
     */

    public void initView() {
        tv_name = (TextView) contentView.findViewById(R.id.tv_name);
        tv_author = (TextView) contentView.findViewById(R.id.tv_author);
        tv_school = (TextView) contentView.findViewById(R.id.tv_school);
        tv_subject = (TextView) contentView.findViewById(R.id.tv_subject);
        tv_type = (TextView) contentView.findViewById(R.id.tv_type);
        tv_grade = (TextView) contentView.findViewById(R.id.tv_grade);
        tv_descripe = (TextView) contentView.findViewById(R.id.tv_descripe);
        // A null introduce makes this line throw, which is why setParams must run first. A null
        // field shows as the text "null" through string concatenation.
        tv_name.setText("资源名称：" + introduce.name);
        tv_author.setText("作者：" + introduce.author);
        tv_school.setText("学校：" + introduce.school);
        tv_subject.setText("学科：" + introduce.subject);
        tv_type.setText("类型：" + introduce.type);
        tv_grade.setText("阶段：" + introduce.grade);
        tv_descripe.setText("描述：" + introduce.introduce);
    }
}
