/*
 * Serves a publisher's edit page to admins. The publisher is either loaded by id or created fresh
 * for a registered type, then stored on the user as the one later edit calls act on. The
 * definition's HTML page is read from disk and its ${publisher} placeholder is filled with the
 * publisher's REST model, serialized by Jackson. Non-admins get 403; an unknown id or type gets
 * 404.
 */
package com.serotonin.m2m2.web;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * The publisher edit page: ?pid=id edits a saved publisher, ?typeName=type a new one of that type. The publisher
 * becomes the user's edit publisher (the one the page's DWR calls work on), and the page its definition names is
 * served from its module's folder with ${publisher} replaced by the publisher's REST model as JSON.
 */
public class PublisherEditServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        User user = Common.getUser();
        if (!user.isAdmin()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // vo stays null when pid names no saved publisher or typeName matches no definition, which
        // leads to the 404 below.
        PublisherVO<?> vo = null;
        if (req.getParameter("pid") != null)
            vo = BaseDao.publisherDao.getPublisher(Integer.parseInt(req.getParameter("pid")));
        else {
            PublisherDefinition def = ModuleRegistry.getPublisherDefinition(req.getParameter("typeName"));
            if (def != null) {
                vo = def.baseCreatePublisherVO();
                // A new publisher gets a unique xid at once, so the page shows one before the
                // first save.
                vo.setXid(BaseDao.publisherDao.generateUniqueXid());
            }
        }
        if (vo == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Set before the page is written, so the edit calls the page makes afterwards find this
        // publisher on the user.
        user.setEditPublisher(vo);

        PublisherDefinition def = vo.getDefinition();
        File page = new File(Common.MA_HOME + def.getModule().getDirectoryPath(), def.getEditPagePath());
        String json = null;
        try {
            // Picks a public one-argument constructor of the model class that accepts this
            // publisher. When several match, the last one in the array wins because the loop does
            // not stop.
            for (Constructor<?> c : def.getPublisherModelClass().getConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(vo))
                    json = new ObjectMapper().writeValueAsString(c.newInstance(vo));
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        resp.setContentType("text/html;charset=UTF-8");
        // Each "</" becomes "<\/" so a "</script>" inside a string value cannot end an HTML
        // element such as a script block around the placeholder. JSON reads "\/" as "/", so the
        // value itself is unchanged.
        resp.getWriter().write(Files.readString(page.toPath()).replace("${publisher}", json.replace("</", "<\\/")));
    }
}
